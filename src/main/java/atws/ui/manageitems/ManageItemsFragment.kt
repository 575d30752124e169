/*
 * Lists manageable items from the storage held by an AccountRelatedData view model, using
 * ManageableItemsAdapter on a RecyclerView. The storage key reaches the view model because the
 * fragment's arguments are passed to SavedStateViewModelFactory as default arguments. The fragment
 * has no live data subscription of its own; it returns the null subscription.
 */
package atws.ui.manageitems

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.ui.manageitems.ManageableItemsAdapter

import viewmodel.AccountRelatedData

class ManageItemsFragment : BaseFragment<BaseSubscription>() {
    
    private lateinit var viewModel: AccountRelatedData
    private lateinit var adapter: ManageableItemsAdapter
    private lateinit var rvList: RecyclerView

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // The view model is scoped to this fragment. Its SavedStateHandle starts from the
        // fragment's arguments, which include the key set by newInstance.
        viewModel = ViewModelProvider(this, SavedStateViewModelFactory(requireActivity().application, this, arguments))[AccountRelatedData::class.java]
    }

    override fun createContentView(inflater: LayoutInflater, containr: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.manage_items_fragment, containr, false)
    }

    override fun onViewReady(mainView: View, bundle: Bundle?) {
        val activity = activity
        // If there is no activity, the error is logged and only the title is skipped; the list is
        // still set up.
        if (activity == null) {
            logger().logInternalError("FragmentActivity was null inside " + getSubscriptionName())
        } else {
            activity.title = viewModel.storage.title
        }

        mainView.findViewById<RecyclerView>(R.id.rvList).also {
            rvList = it
        }.itemAnimator = null

        adapter = ManageableItemsAdapter(rvList, viewModel.storage)
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        // Always returns the shared NULL_SUBSCRIPTION, so this screen subscribes to nothing.
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun getSubscriptionName(): String {
        return "ManageItemsFragment"
    }

    companion object {
        /**
         * Stores the key under the same STORAGE_KEY_ARGUMENT name the activity uses, so the view
         * model receives it through the fragment's arguments.
         */
        fun newInstance(key: String): ManageItemsFragment = ManageItemsFragment().also {
            it.arguments = Bundle().apply {
                putString(ManageItemsActivity.STORAGE_KEY_ARGUMENT, key)
            }
        }
    }
}
