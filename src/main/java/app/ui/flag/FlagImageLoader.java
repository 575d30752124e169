/*
 * Image cache for flag images, downloaded through the shared ImageLoader and stored under the
 * FlagImageLoader cache directory. initialize asks LinksCache for the FLAGS links. When they
 * arrive, it takes the BASE_URL link as keyPrefix and then calls loadLinks; a failed request or
 * missing link data is only logged. Outside production, the prefix is replaced with a fixed test
 * location. One instance is created lazily and shared through an atomic reference.
 */
package app.ui.flag;

import app.image.CachedImageDownloader;
import app.image.ImageCache;
import app.image.ImageLoader;
import app.logging.StringUtils;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;
import control.LinksCache;
import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;
import utils.SimulationFlag;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

public class FlagImageLoader extends ImageCache {

   /**
    * Raw AtomicReference holding the lazily created shared cache; instance() casts its contents
    * back to ImageCache.
    */
   public static final AtomicReference instance = new AtomicReference<>();

   @Override
   public CachedImageDownloader getDownloader() {
      return ImageLoader.getInstance();
   }

   @Override
   public void initialize() {
      LinksCache.getInstance().requestLinks(LinkType.FLAGS, new LinkAvailabilityListener() {
         @Override
         public void onFail(final String str) {
            FlagImageLoader.this.logger().err("requestLinks.failed: " + str);
         }

         @Override
         @SuppressWarnings("unchecked")
         public void onLinks(final Map linksData) {
            String logLinks = null;
            // The link map's text is passed through buildExchangeTags before logging, and an empty
            // map logs "null".
            if (!StringUtils.isEmptyMap(linksData)) {
               logLinks = linksData.toString();
            }
            if (StringUtils.isNotEmpty(logLinks)) {
               logLinks = BaseUIUtil.buildExchangeTags(logLinks);
            }
            FlagImageLoader.this.logger().log("requestLinks.onLinks OK: " + logLinks);

            List links = (List) linksData.get(LinkType.FLAGS.getKey());
            if (links != null) {
               for (LinkInfo link : (List<LinkInfo>) links) {
                  // Every link named BASE_URL sets keyPrefix. In production the URL is kept and
                  // the loop continues; otherwise it is overwritten with the test location. If
                  // several BASE_URL links arrive, the last one wins.
                  if ("BASE_URL".equals(link.getName())) {
                     FlagImageLoader.this.keyPrefix = link.getUrl();
                     if (ConfigStorage.INSTANCE.isProduction()) {
                        continue;
                     }

                     // outside production the flags come from a fixed test location
                     FlagImageLoader.this.keyPrefix = "http://flags-test.example/assets/fx/flags/";
                  }
               }
               // loadLinks runs whenever the FLAGS list exists, even if the list had no BASE_URL
               // entry and keyPrefix was left unchanged.
               FlagImageLoader.this.loadLinks();
            } else {
               FlagImageLoader.this.logger().err(".onLinks. Link data was not found in response");
            }
         }
      });
   }

   @Override
   public String getCacheDirName() {
      return "FlagImageLoader";
   }

   public static String imageFileName(final String key) {
      // In simulation mode a null key throws at once; otherwise "US" gives "US.png" and a null key
      // gives "null.png".
      if (SimulationFlag.isSimulationMode()) {
         Objects.requireNonNull(key);
      }
      return key + ".png";
   }

   public static ImageCache instance() {
      // updateAndGet stores the result of orNew atomically, so only one instance is kept. Under
      // contention the function may run more than once and construct a FlagImageLoader that is
      // then discarded.
      return (ImageCache) instance.updateAndGet((UnaryOperator<ImageCache>) im -> orNew(im));
   }

   public static FlagImageLoader getInstance() {
      return (FlagImageLoader) instance();
   }

   /**
    * Returns im unchanged when it is set, otherwise a new loader; it does not store the new loader
    * itself.
    */
   public static ImageCache orNew(ImageCache im) {
      return (im != null) ? im : new FlagImageLoader();
   }
}
