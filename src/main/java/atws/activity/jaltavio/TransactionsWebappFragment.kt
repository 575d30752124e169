package atws.activity.jaltavio

import atws.activity.melneno.restapiwebapp.am.Gen2WebViewFragment

/**
 * The transactions web app inside TransactionsContainerFragment; it opens with the web app
 * parameters that the container puts in its arguments.
 */
class TransactionsWebappFragment : Gen2WebViewFragment() {
    override fun getFragmentName(): String = "TransactionsWebappFragment"
}
