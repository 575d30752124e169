/*
 * Intro list that has a static TreeSet of names, kept in natural string order without duplicates
 * and shared by every instance.
 */
package app.intro;

import atws.shared.intro.IntroDescriptor;

import java.util.Set;
import java.util.TreeSet;

public class SortedIntroList extends IntroDescriptorList {

    public static final Set<String> sortedNames = new TreeSet<>();

    {
        for (IntroDescriptor introDescriptor : this) {
            sortedNames.add(introDescriptor.getId());
        }
    }
}
