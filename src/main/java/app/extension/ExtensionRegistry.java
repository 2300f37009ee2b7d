/*
 * Collects parser parts through RegistryBuilder and then fixes them in an ExtensionRegistry.
 * addExtensions lets each ExtensionInstaller add to the builder's lists. The constructor puts the
 * custom block parser factories first, then one core factory per enabled block type. It keeps the
 * builder's post and delimiter processor lists and passes the delimiter processors to a new inline
 * parser context with an empty map.
 */
package app.extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.commonmark.Extension;
import org.commonmark.internal.DocumentParser;
import org.commonmark.internal.InlineParserContextImpl;
import org.commonmark.internal.InlineParserImpl;

public final class ExtensionRegistry {

    public static final class RegistryBuilder {
        public final ArrayList blockParserFactories = new ArrayList<>();
        public final ArrayList delimiterProcessors = new ArrayList<>();
        public final ArrayList postProcessors = new ArrayList<>();
        /**
         * Holds the shared default set itself, not a copy, so in-place changes reach
         * DocumentParser.CORE_FACTORY_TYPES.
         */
        public LinkedHashSet enabledBlockTypes = DocumentParser.CORE_FACTORY_TYPES;

        public final RegistryBuilder addExtensions(Iterable<? extends Extension> extensions) {
            Objects.requireNonNull(extensions, "extensions must not be null");
            for (Extension extension : extensions) {
                // Extensions that do not implement ExtensionInstaller are skipped without error.
                if (extension instanceof ExtensionInstaller) {
                    ((ExtensionInstaller) extension).install(this);
                }
            }
            return this;
        }
    }

    public final ArrayList blockParserFactories;
    public final EmptyExtensionSet renderContext;
    public final ArrayList postProcessors;
    public final ArrayList delimiterProcessors;

    public ExtensionRegistry(RegistryBuilder registryBuilder) {
        ArrayList customFactories = registryBuilder.blockParserFactories;
        Set enabledBlockTypes = registryBuilder.enabledBlockTypes;
        ArrayList parsers = new ArrayList();
        parsers.addAll(customFactories);
        // LinkedHashSet iteration keeps insertion order, so core factories follow the enabled
        // types' order; a type with no entry in NODES_TO_CORE_FACTORIES adds a null.
        for (Class cls : (Set<Class>) enabledBlockTypes) {
            parsers.add(DocumentParser.NODES_TO_CORE_FACTORIES.get(cls));
        }
        blockParserFactories = parsers;
        renderContext = new EmptyExtensionSet();
        // Both lists are the builder's own objects, not copies, so later changes through the
        // builder show up here.
        postProcessors = registryBuilder.postProcessors;
        delimiterProcessors = registryBuilder.delimiterProcessors;
        InlineParserContextImpl context = new InlineParserContextImpl(this.delimiterProcessors, Collections.emptyMap(),
                4);
        new InlineParserImpl(context);
    }

    /**
     * addExtensions acts only on extensions of this type; install receives the builder so it can
     * fill the lists or change enabledBlockTypes.
     */
    public interface ExtensionInstaller extends Extension {

        void install(RegistryBuilder builder);
    }
}
