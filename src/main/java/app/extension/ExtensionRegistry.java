package app.extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import ext.Extension;
import parser.BlockDefaults;
import parser.InlineParser;
import parsing.ParserContext;

public final class ExtensionRegistry {

    public static final class RegistryBuilder {
        public final ArrayList blockParsers = new ArrayList<>();
        public final ArrayList nodeRenderers = new ArrayList<>();
        public final ArrayList attributes = new ArrayList<>();
        /**
         * Holds the shared default set itself, not a copy, so in-place changes reach
         * BlockDefaults.DEFAULT_BLOCK_TYPES.
         */
        public LinkedHashSet classTypes = BlockDefaults.DEFAULT_BLOCK_TYPES;

        public final RegistryBuilder addExtensions(Iterable<? extends Extension> extensions) {
            Objects.requireNonNull(extensions, "extensions must not be null");
            for (Extension extension : extensions) {
                // Extensions that are not ExtensionInstaller are skipped silently.
                if (extension instanceof ExtensionInstaller) {
                    ((ExtensionInstaller) extension).install(this);
                }
            }
            return this;
        }
    }

    public final ArrayList extensions;
    public final EmptyExtensionSet renderContext;
    public final ArrayList factories;
    public final ArrayList types;

    public ExtensionRegistry(RegistryBuilder registryBuilder) {
        ArrayList arrayList = registryBuilder.blockParsers;
        Set classTypes = registryBuilder.classTypes;
        final LinkedHashSet linkedHashSet = BlockDefaults.DEFAULT_BLOCK_TYPES;
        ArrayList parsers = new ArrayList();
        // Builder-supplied block parsers come first, then one factory per block type in the set's
        // iteration order.
        parsers.addAll(arrayList);
        for (Class cls : (Set<Class>) classTypes) {
            parsers.add(BlockDefaults.BLOCK_FACTORIES.get(cls));
        }
        extensions = parsers;
        renderContext = new EmptyExtensionSet();
        // These lists are shared with the builder, not copied, so later builder changes show here.
        factories = registryBuilder.attributes;
        types = registryBuilder.nodeRenderers;
        ParserContext renderContext = new ParserContext(this.types, Collections.emptyMap(),
                4);
        new InlineParser(renderContext);
    }

    public interface ExtensionInstaller extends Extension {

        void install(RegistryBuilder builder);
    }
}
