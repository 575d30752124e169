package callbacks;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import atws.activity.contractselector.IContractSelectorItem;

import java.util.Objects;

/**
 * Diffing of the contract selector's rows: the same row when type and id match, unchanged when
 * the items are equal.
 */
public abstract class BalanceCallback {

    public static final DiffUtil.ItemCallback<IContractSelectorItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<IContractSelectorItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull IContractSelectorItem oldItem, @NonNull IContractSelectorItem newItem) {
            return oldItem.getItemType() == newItem.getItemType() && Objects.equals(oldItem.getId(), newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull IContractSelectorItem oldItem, @NonNull IContractSelectorItem newItem) {
            return oldItem.equals(newItem);
        }
    };
}
