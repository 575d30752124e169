/*
 * Abstract ArrayList of intro descriptors that starts either empty or as a copy of a given
 * collection, for concrete lists such as FeatureIntroList.
 */
package app.intro;

import atws.shared.intro.IntroDescriptor;

import java.util.ArrayList;
import java.util.Collection;

public abstract class IntroDescriptorList extends ArrayList<IntroDescriptor> {

    public IntroDescriptorList() {
    }

    public IntroDescriptorList(Collection<? extends IntroDescriptor> c) {
        super(c);
    }
}
