package dalrodor.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ItemViewHolder> {
    private List<StationItem> items;
    private ItemClickListener itemClickListener;
    private ItemClickListener actionListener;
    private ItemClickListener deleteListener;
    private ItemLongClickListener longClickListener;
    private Boolean editMode;

    FavoriteAdapter(List<StationItem> items, Boolean defEditMode, ItemClickListener itemClickListener, ItemClickListener actionListener, ItemClickListener deleteListener, ItemLongClickListener longClickListener) {
        this.items = items;
        this.editMode = defEditMode;
        this.itemClickListener = itemClickListener;
        this.actionListener = actionListener;
        this.deleteListener = deleteListener;
        this.longClickListener = longClickListener;
    }

    // ViewHolder类
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView sweepIcon;
        private ImageView iconImage;
        private TextView dataText;
        private TextView infoText;
        private ImageView actionIcon;
        private ImageView deleteIcon;

        ItemViewHolder(View itemView) {
            super(itemView);
            sweepIcon = itemView.findViewById(R.id.iv_sweep);
            iconImage = itemView.findViewById(R.id.iv_icon);
            dataText = itemView.findViewById(R.id.tv_data);
            infoText = itemView.findViewById(R.id.tv_info);
            actionIcon = itemView.findViewById(R.id.iv_act);
            deleteIcon = itemView.findViewById(R.id.iv_delete);
        }

        public void bind(final StationItem item, final ItemClickListener itemClickListener, final ItemClickListener deleteListener) {
            String dataStr = item.getName();
            if (!dataStr.equals("")) {
                itemView.setOnClickListener(v -> itemClickListener.onItemClick(item));
                actionIcon.setOnClickListener(v -> actionListener.onItemClick(item));
                deleteIcon.setOnClickListener(v -> {
                    deleteListener.onItemClick(item);
                });
                if (!editMode) {
                    itemView.setOnLongClickListener(v -> {
                        longClickListener.onItemLongClick(item);
                        dataText.setSingleLine(true);
                        dataText.setFocusable(true);
                        dataText.requestFocus();
                        return true;
                    });
                }
            } else {
                itemView.setOnClickListener(null);
                actionIcon.setOnClickListener(null);
                deleteIcon.setOnClickListener(null);
                itemView.setOnLongClickListener(null);
            }
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        StationItem item = items.get(position);
        String nameStr = item.getName();
        String realStr = item.getCode();
        String logoStr = item.getLogo();
        int favoriteStatus = item.getSort();
        holder.iconImage.setVisibility(View.VISIBLE);
        // Set Favorite Icon
        if (favoriteStatus < 5) {
            holder.iconImage.setImageResource(R.drawable.ic_fav_added);
        } else {
            holder.iconImage.setVisibility(View.GONE);
        }

        holder.bind(item, itemClickListener, deleteListener);
        holder.dataText.setText(realStr);
        if (nameStr.equals("")) {
            holder.dataText.setEnabled(false);
        } else {
            holder.dataText.setEnabled(true);
        }
        if (!logoStr.equals("")) {
            holder.infoText.setText(logoStr);
            holder.infoText.setVisibility(View.VISIBLE);
        } else {
            holder.infoText.setVisibility(View.GONE);
        }
        // Set Edit Mode Icon
        if (editMode && !nameStr.equals("")) {
            holder.sweepIcon.setVisibility(View.VISIBLE);
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.actionIcon.setVisibility(View.GONE);
        } else {
            holder.sweepIcon.setVisibility(View.GONE);
            holder.deleteIcon.setVisibility(View.GONE);
            holder.actionIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public FavoriteAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_data, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 点击事件监听器
    interface ItemClickListener {
        void onItemClick(StationItem item);
    }

    // 长按事件监听器
    interface ItemLongClickListener {
        void onItemLongClick(StationItem item);
    }

    interface ActionListener {
        void onAction();

        void onDismiss();
    }

}
