package ru.mivevan.notepad;

/**
 * Реализация {@link UiUtils.InputCallback}, заменяющая фрагмент текста заметки введённым
 * текстом, если он отличается от исходного.
 */

public final class NoteTextReplacer implements UiUtils.InputCallback {
    public final NoteFragment fragment;
    public final String originalText;

    public final int start;
    public final int end;

	/**
	 * Конструктор.
	 * {@link #onResult(String)} будет выполнять замену только в том случае, если
	 * текст изменился.
	 *
	 * @param fragment фрагмент редактирования заметки
	 * @param s исходный текст
	 * @param start начальная позиция отредактировнного текста
	 * @param end конечная позиция отредактировнного текста
	 */

    public NoteTextReplacer(final NoteFragment fragment, final String s, final int start, final int end) {
        this.fragment = fragment;
        originalText = s;
        this.start = start;
        this.end = end;
    }

    @Override
    public final void onResult(String text) {
        // Equal text skips the edit, so an unchanged confirm leaves the note untouched. start and
        // end must still lie within the current note text, or Editable.replace throws.
        if (!originalText.equals(text)) {
            fragment.noteEdit.getText().replace(this.start, this.end, text);
        }
    }
}
