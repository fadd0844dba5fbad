package com.yandex.metrica.impl.subscription;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static final class Sizes {
        private Sizes() {
        }

        /**
         * The size of a Collection, or defaultSize for any other Iterable (whose size is unknown
         * without walking it).
         */
        public static int sizeOrDefault(Iterable<?> iterable, int defaultSize) {
            return iterable instanceof Collection ? ((Collection<?>) iterable).size() : defaultSize;
        }
    }

    public static final class Lists {
        private Lists() {
        }

        public static <T> List<T> emptyList() {
            return Collections.emptyList();
        }
    }
}
