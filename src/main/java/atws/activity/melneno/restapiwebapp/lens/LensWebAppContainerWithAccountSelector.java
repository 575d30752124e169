/*
 * Abstract account-selector container for lens web apps that adds no members and only bounds the
 * child to a RestWebAppFragment subtype.
 */
package atws.activity.melneno.restapiwebapp.lens;

import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector;

public abstract class LensWebAppContainerWithAccountSelector<ChildFragmentType extends RestWebAppFragment<?>>
        extends ContainerForWebAppWithAccountSelector<ChildFragmentType> {
}
