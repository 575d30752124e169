package feature.fyi.lib.model;

/**
 * Base of the models of the features that the FYI intros present.
 */
public abstract class FeatureModel {
}
