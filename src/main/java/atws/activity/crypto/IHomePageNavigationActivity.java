/*
 * Callbacks a host activity implements so crypto intro dialogs can report being shown or dismissed
 * and open a homepage section.
 */
package atws.activity.crypto;

public interface IHomePageNavigationActivity {
    void onCryptoIntroShown();

    void onCryptoIntroDismissed();

    void openHomepageSection(HomepageSection section);

    enum HomepageSection {
        CryptoWatchlist("{\"action\":\"scroll_to_widget\",\"data\":{\"widget\":\"cryptoWatchlist\"}}");

        private final String m_action;

        HomepageSection(String jsAction) {
            m_action = jsAction;
        }

        /**
         * Returns the JSON action string fixed for the section at construction.
         */
        public String action() {
            return m_action;
        }
    }
}
