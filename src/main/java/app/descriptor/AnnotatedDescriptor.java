/*
 * Describes a structured element by name, kind, nullability, inline flag and annotations, with
 * child elements reachable by index or looked up by name; DefaultImpls gives fixed fallbacks of
 * false for nullable and inline and an empty annotation list.
 */
package app.descriptor;

import java.util.List;

import kotlin.collections.CollectionsKt;

public interface AnnotatedDescriptor {
    List getAnnotations();

    int getElementCount();

    AnnotatedDescriptor getElementDescriptor(int index);

    String getName();

    int indexOfName(String name);

    boolean isNullable();

    public static abstract class DefaultImpls {
        public static boolean isNullable(AnnotatedDescriptor descriptor) {
            return false;
        }

        public static boolean isInline(AnnotatedDescriptor descriptor) {
            return false;
        }

        public static List getAnnotations(AnnotatedDescriptor descriptor) {
            return CollectionsKt.emptyList();
        }
    }

    DescriptorKind getElementType();

    List getElementAnnotations(int index);

    String getElementName(int index);

    boolean isElementOptional(int index);

    boolean isInline();
}
