/*
 * Plain RecyclerView holder that keeps its PartitionRowAdapter; the adapter uses it as an empty
 * placeholder for view types 9, 14 and 15.
 */
package atws.activity.partitions;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class PartitionViewHolder extends RecyclerView.ViewHolder {
    public final PartitionRowAdapter adapter;

    public PartitionViewHolder(PartitionRowAdapter adapter, @NonNull View v) {
        super(v);
        this.adapter = adapter;
    }
}
