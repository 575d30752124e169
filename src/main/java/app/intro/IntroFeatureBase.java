package app.intro;

/**
 * Subclasses return the FeatureIntroDescriptor that stands for this feature model.
 */
public abstract class IntroFeatureBase extends feature.fyi.lib.model.FeatureModel {

    public abstract FeatureIntroDescriptor createDescriptor();
}
