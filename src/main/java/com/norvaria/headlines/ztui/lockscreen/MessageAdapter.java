/*
 * Holds the list of HeadlineItem cards with index 0 as the newest, and notifies the RecyclerView
 * of each removal, insertion or move so rows animate. MessageHolder does the binding; this class
 * adds the click broadcast. It also acts as the MessageActionListener for ItemTouchCallback, so a
 * swipe ends in onItemDismissed, which updates the list, the notification centre and the source
 * app together. Card bitmaps belong to the items: they are recycled when a card is replaced or
 * when clearBitmaps runs.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.HeadlineItem;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.ztui.RecyclingImageView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The message cards on the lock screen's main page, newest first. A tap opens the message's app
 * (MESSAGE_ITEM_CILICK, which unlocks into it); a swipe removes the card, drops it from the
 * notification centre and cancels the app's notification (CANCLE_APP_MESSAGE).
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageHolder> implements MessageActionListener {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Ordered newest first; every insertion goes to index 0.
     */
    private ArrayList<HeadlineItem> items = new ArrayList<HeadlineItem>();

    public MessageAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * A message whose unique id (package and notification id) is already shown replaces that card
     * and moves to the top.
     */
    public void addOrUpdateItem(HeadlineItem item) {
        // The loop stops at the first match, so only one earlier card per unique id is replaced;
        // this assumes every card arrives through this method.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUniqueId().equals(item.getUniqueId())) {
                HeadlineItem previous = items.remove(i);
                notifyItemRemoved(i);
                // The old bitmap is recycled only when the new item does not share it, so the card
                // being shown never loses its picture.
                if (previous.getBitmap() != null && previous.getBitmap() != item.getBitmap()) {
                    previous.getBitmap().recycle();
                }
                break;
            }
        }
        // Removing and then inserting at 0 means an updated message always moves to the top, even
        // if it was already there.
        items.add(0, item);
        notifyItemInserted(0);
    }

    /**
     * Removes the cards of one notification (its unique id) or of a whole package (its package name).
     */
    public void removePackage(String packageName) {
        // Walking backwards keeps the indices that are still to be checked valid after each
        // removal.
        for (int i = items.size() - 1; i >= 0; i--) {
            HeadlineItem item = items.get(i);
            // The argument is compared with both the unique id and the package name, so a single
            // string removes one card or all of a package's cards.
            if (packageName.equals(item.getUniqueId()) || packageName.equals(item.getPackageName())) {
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    /**
     * Setting each bitmap to null makes a later bindIcon leave the app icon from bindHeader in
     * place.
     */
    public void clearBitmaps() {
        for (HeadlineItem item : items) {
            if (item.getBitmap() != null) {
                item.getBitmap().recycle();
                item.setBitmap(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_notify_layout, parent, false);
        MessageHolder holder = new MessageHolder(view);
        holder.icon = (RecyclingImageView) view.findViewById(R.id.message_icon);
        holder.titleView = (TextView) view.findViewById(R.id.message_contenttitle);
        holder.contentView = (TextView) view.findViewById(R.id.message_contenttext);
        holder.timeView = (TextView) view.findViewById(R.id.message_time);
        // Dims the body text so the title stands out.
        holder.contentView.setAlpha(0.6f);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MessageHolder holder, int position) {
        final HeadlineItem item = items.get(position);
        holder.bind(item, position);
        holder.bindHeader(item);
        holder.bindIcon(item);
        holder.bindTime(item);
        // The listener captures the item, not the position, so a tap reports the message bound at
        // bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.norvaria.headlines.action.MESSAGE_ITEM_CILICK");
                intent.putExtra("EXTRA_PKGNAME", item.getPackageName());
                // Only for com.android.phone does the item's text go along; for every other
                // package the extra is an empty string.
                intent.putExtra("EXTRA_SECOND_PARAMETER", "com.android.phone".equals(item.getPackageName()) ? item.getText() : "");
                context.sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int position) {
        onItemDismissed(viewHolder, position);
    }

    @Override
    public void onItemDismissed(RecyclerView.ViewHolder viewHolder, int position) {
        // Covers -1 from a holder that has already left the adapter and a position that is stale
        // after other removals, both of which would throw in remove.
        if (position < 0 || position >= items.size()) {
            return;
        }
        HeadlineItem item = items.remove(position);
        notifyItemRemoved(position);
        // The notification centre entry is removed by the item's unique id.
        NotificationOverlay.getInstance(context).removeNotificationsByPackage(item.getUniqueId(), true);
        // The cancel broadcast is sent only on API level 18 and above, and the notification key is
        // added only from API level 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent intent = new Intent("com.norvaria.headlines.action.CANCLE_APP_MESSAGE");
            intent.putExtra("EXTRA_PKGNAME", item.getPackageName());
            intent.putExtra("EXTRA_ID", item.getNotificationId());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.putExtra("EXTRA_KEY", item.getNotificationKey());
            }
            context.sendBroadcast(intent);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // A swap followed by notifyItemMoved is correct for neighbouring positions, the only kind
        // a one-step move gives.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }
}
