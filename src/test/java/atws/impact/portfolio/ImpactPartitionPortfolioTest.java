package atws.impact.portfolio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.buildinfo.AppBuildConfig;
import atws.activity.portfolio.PartitionPortfolioTest;
import atws.impact.portfolio.ia.ImpactReadOnlyPartitionActivity;
import control.AppType;

/**
 * The second flavour's partitioned portfolio (feature 24): its portfolio tab lists the partition
 * and its positions, and the partition's tap opens ImpactReadOnlyPartitionActivity listing them
 * (a class of its own: the flavour's statics can't share the classic test's JVM).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ImpactPartitionPortfolioTest {

    @Test
    public void partitionedPortfolioOpensTheReadOnlyPartition() throws Exception {
        AppBuildConfig.setBuildFlavor(AppType.IMPACT.name());
        PartitionPortfolioTest.openPartition(ImpactReadOnlyPartitionActivity.class);
    }
}
