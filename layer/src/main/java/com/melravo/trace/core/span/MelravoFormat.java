package com.melravo.trace.core.span;

import java.nio.ByteBuffer;

/**
 * The Format interface and the nested implementations below identify the carrier format of a
 * span context.
 *
 * @param <C>
 *            The carrier type
 */
public interface MelravoFormat<C> {

    /**
     * Built-in {@link MelravoFormat} types
     *
     * @param <C>
     *            The carrier type
     */
    final class Builtin<C> implements MelravoFormat<C> {

        /**
         * TEXT_MAP and HTTP_HEADERS share a carrier type but are separate instances, so code must
         * tell them apart by identity, not by carrier type.
         */
        public static final MelravoFormat<MelravoTextMap> TEXT_MAP = new Builtin<>("TEXT_MAP");

        public static final MelravoFormat<MelravoTextMap> HTTP_HEADERS = new Builtin<>("HTTP_HEADERS");

        public static final MelravoFormat<ByteBuffer> BINARY = new Builtin<>("BINARY");

        private final String name;

        /**
         * Private, so the three constants above are the only Builtin instances.
         */
        private Builtin(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // Gives, for example, "Builtin.HTTP_HEADERS".
            return Builtin.class.getSimpleName() + "." + this.name;
        }

    }

}
