/*
 * Operations a page can expose, covering filtering, paging, adding items and folder creation.
 */
package ru.mivevan.notepad;

public interface SelectionActions {
    boolean showsFloatingButton();
    void setFilter(String text);
    boolean movePage(int position);
    boolean addItem();
    void createFolder();
    boolean opensNotesEditable();
}
