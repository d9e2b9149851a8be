/*
 * Feeds a RecyclerView of lock screen rows built from HeadlineItem objects, choosing one of nine
 * view types straight from each item's message type and binding it with a matching holder.
 * Insertions, moves and deletions are applied to the adapter's own list and to the static
 * NotificationOverlay.notifications list at the same index, so the two stay aligned except for the
 * trailing "clear all" row, which only the adapter holds. A tap on a row goes through onItemClick.
 * That method either hands the tap to the ad icon or broadcasts the row's package name, then
 * deletes the row and hides the overlay. Deletion through deleteAt also cancels ad refresh for ad
 * rows, has LockScreenManager drop the notice and broadcasts a cancel request. Once only the clear
 * row is left, deleteAt removes that row too and calls the ClearListener.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.lockscreen.HeadlineItem;
import com.norvaria.headlines.lockscreen.LockScreenManager;
import com.norvaria.headlines.prefs.AppPrefs;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.Logger;
import com.norvaria.headlines.utils.MemoryUtils;
import com.norvaria.headlines.utils.NotificationOverlay;
import com.norvaria.headlines.ztui.RecyclingImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also serves as the MessageActionListener, so swipes, dismissals and drag moves reported to it
 * end up in deleteAt and onItemMove.
 */
public class NotifyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MessageActionListener {

    public static String TAG = NotifyListAdapter.class.getName();
    /**
     * Rows shown in the list; while any row exists the last one is the "clear all" row (message
     * type 8), and other indices line up with NotificationOverlay.notifications, which never holds that
     * row.
     */
    private ArrayList<HeadlineItem> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Read only by UpdatedHolder, which takes the three preview image URLs for wallpaper, style
     * and news rows from it.
     */
    private AppPrefs prefs;
    /**
     * Told through onClear when deleteAt empties the list; it may be null, and both call sites
     * check for that.
     */
    private ClearListener listener;
    /**
     * True while the trailing clear row is in items. It stops addClearItem from adding a second
     * clear row and is reset wherever that row is removed.
     */
    private boolean hasClearItem;
    /**
     * Set by insertItem when an ad row (message type 1) arrives. AdHolder.bind clears it, when an
     * ad provider is present, after wiping the old images and resetting the ad layout. That work
     * therefore happens on the first bind after each new ad rather than on every bind.
     */
    private boolean hasAdItem;

    /**
     * Starts with an empty list; the inflater and prefs are built once from the given context and
     * shared by every holder.
     */
    public NotifyListAdapter(Context context, ClearListener clearListener) {
        this.context = context;
        this.items = new ArrayList<>();
        this.inflater = LayoutInflater.from(this.context);
        this.prefs = new AppPrefs(context);
        this.listener = clearListener;
    }

    /**
     * Appends the given rows to items only, not to NotificationOverlay.notifications. It then adds
     * the clear row if any row exists and refreshes the whole list. Example: two values on an
     * empty adapter give three rows, the two values followed by the clear row.
     */
    public void addItems(List<HeadlineItem> values) {
        if (this.items != null) {
            this.items.addAll(values);
            if (items.size() > 0) {
                addClearItem();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Appends the trailing "clear all" row (message type 8) once.
     */
    public void addClearItem() {
        if (!hasClearItem) {
            hasClearItem = true;
            HeadlineItem item = new HeadlineItem();
            item.setMessageType(8);
            item.setPackageName("8");
            item.setUniqueId("8");
            // Adding at items.size() puts the row at the end. insertItem always adds at index 0,
            // so the clear row stays last as new rows arrive.
            items.add(items.size(), item);
            // Only the new last position is reported, so the rows above it are not rebound.
            notifyItemInserted(items.size() - 1);
        }
    }

    /**
     * Builds the holder for a view type produced by getItemViewType. Types 0 and 3 share
     * NoticeHolder with different layouts. Types 5, 6 and 7 share one layout and UpdatedHolder,
     * which tells them apart by the item's message type when binding. The default branch returns
     * null, but getItemViewType only yields 0 to 8.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MessageHolder holder = null;
        View view;
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.item_notify_layout, parent, false);
                holder = new NoticeHolder(view);
                break;
            case 1:
                view = inflater.inflate(R.layout.item_notify_ads_layout, parent, false);
                holder = new AdHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.item_notify_notification_layout, parent, false);
                holder = new NotificationHolder(view);
                break;
            case 3:
                view = inflater.inflate(R.layout.item_notify_weather_layout, parent, false);
                holder = new NoticeHolder(view);
                break;
            case 4:
                view = inflater.inflate(R.layout.item_notify_clear_mobile_layout, parent, false);
                holder = new AppIconsHolder(view);
                break;
            case 5:
                view = inflater.inflate(R.layout.item_notify_updated_layout, parent, false);
                holder = new UpdatedHolder(view);
                break;
            case 6:
                view = inflater.inflate(R.layout.item_notify_updated_layout, parent, false);
                holder = new UpdatedHolder(view);
                break;
            case 7:
                view = inflater.inflate(R.layout.item_notify_updated_layout, parent, false);
                holder = new UpdatedHolder(view);
                break;
            case 8:
                view = inflater.inflate(R.layout.item_message_clear, parent, false);
                holder = new MessageClearHolder(view);
                break;
            default:
                break;
        }
        return holder;
    }

    /**
     * Casts the holder to the class onCreateViewHolder made for the same view type, so the two
     * switches must stay in step; a mismatched case would throw ClassCastException.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        HeadlineItem item = this.items.get(position);
        // A null entry is skipped, which leaves the holder showing whatever it was last bound to.
        if (item != null) {
            switch (getItemViewType(position)) {
                case 0:
                case 3:
                    NoticeHolder noticeHolder = (NoticeHolder) holder;
                    noticeHolder.bind(item, position);
                    break;
                case 1:
                    AdHolder adHolder = (AdHolder) holder;
                    adHolder.bind(item, position);
                    break;
                case 2:
                    NotificationHolder notificationHolder = (NotificationHolder) holder;
                    notificationHolder.bind(item, position);
                    break;
                case 4:
                    AppIconsHolder appIconsHolder = (AppIconsHolder) holder;
                    appIconsHolder.bind(item, position);
                    break;
                case 5:
                    UpdatedHolder wallpaperHolder = (UpdatedHolder) holder;
                    wallpaperHolder.bind(item, position);
                    break;
                case 6:
                    UpdatedHolder styleHolder = (UpdatedHolder) holder;
                    styleHolder.bind(item, position);
                    break;
                case 7:
                    UpdatedHolder newsHolder = (UpdatedHolder) holder;
                    newsHolder.bind(item, position);
                    break;
                case 8:
                    MessageClearHolder clearHolder = (MessageClearHolder) holder;
                    // The clear row has nothing to display, so its holder is bound with a null
                    // item and only wires up the clear button.
                    clearHolder.bind(null, position);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Frees the item's bitmap and drops the reference. Later binds then see null, and NoticeHolder
     * falls back to bindHeader instead of drawing a recycled bitmap. Items without a bitmap are
     * left unchanged.
     */
    public void recycleBitmap(HeadlineItem item) {
        if (item.getBitmap() != null) {
            item.getBitmap().recycle();
            item.setBitmap(null);
        }
    }

    /**
     * Maps the item message type directly to a view type (0 to 8). Any other message type is shown as a
     * plain notice (type 0).
     */
    @Override
    public int getItemViewType(int position) {
        int layoutType = 0;
        HeadlineItem item = items.get(position);
        switch (item.getMessageType()) {
            case 1:
                layoutType = 1;
                break;
            case 2:
                layoutType = 2;
                break;
            case 3:
                layoutType = 3;
                break;
            case 4:
                layoutType = 4;
                break;
            case 5:
                layoutType = 5;
                break;
            case 6:
                layoutType = 6;
                break;
            case 7:
                layoutType = 7;
                break;
            case 8:
                layoutType = 8;
                break;
            case 0:
            default:
                layoutType = 0;
                break;
        }
        return layoutType;
    }


    @Override
    public int getItemCount() {
        return itemCount();
    }

    /**
     * Shared by getItemCount and clearAll; a null list counts as empty.
     */
    public int itemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Rows match by unique id. The same index is removed from NotificationOverlay.notifications, so
     * both lists must be aligned.
     */
    public void removePackage(String packageName) {

        // Walks from the end so that removing row i does not shift the indices still to be
        // visited, and every matching row is removed, not just the first. Example: with items [A,
        // B, A2, clear], where A and A2 share an id, index 2 is removed and then index 0, leaving
        // [B, clear].
        for (int i = items.size() - 1; i >= 0; i--) {
            HeadlineItem item = items.get(i);
            if (item.getUniqueId().equals(packageName)) {
                NotificationOverlay.notifications.remove(i);
                items.remove(i);
                notifyItemRemoved(i);
            }
        }
        // as in deleteAt: the "clear all" row goes with the last real row
        if (items.size() == 1 && hasClearItem) {
            // Unlike deleteAt, this path resets hasClearItem without calling the ClearListener.
            items.remove(0);
            notifyItemRemoved(0);
            hasClearItem = false;
        }
    }


    /**
     * Puts an incoming row at the top of both lists, either as a new row or by refreshing an
     * existing row with the same unique id, and then makes sure the clear row is present. Example:
     * items [A, B, clear] and an update for B give [B, A, clear], and the overlay list becomes [B,
     * A].
     */
    public void insertItem(HeadlineItem item) {

        if (item.getMessageType() == 1) {
            hasAdItem = true;
        }

        boolean found = false;

        // An incoming item replaces any row with the same unique id and moves it to the top,
        // instead of adding a duplicate.
        for (int i = 0; i < items.size(); i++) {
            HeadlineItem previous = items.get(i);
            if (previous.getUniqueId().equals(item.getUniqueId())) {

                // Items whose package name is this app's own package never replace an existing row, so
                // each one is added as a new row.
                if ("com.norvaria.headlines".equals(item.getPackageName())) {
                    continue;
                }

                // Rows from chat packages are replaced only when the title also matches. A chat
                // item with the same unique id but a different title therefore becomes a separate
                // new row.
                if (LockerUtils.chatPackages.contains(item.getPackageName())) {
                    if (!previous.getTitle().equals(item.getTitle())) {
                        continue;
                    }
                }
                // 回收资源
                recycleBitmap(previous);

                // The old row object is kept: it is removed from position i, filled with the new
                // item's data by copyFrom and re-added at index 0. On this path the incoming item
                // object itself is stored in neither list.
                this.items.remove(i);
                notifyItemRemoved(i);
                previous.copyFrom(item);
                this.items.add(0, previous);

                // The overlay list is changed at the same index i and then at 0, in the same order
                // as items, which keeps both lists aligned.
                NotificationOverlay.notifications.remove(i);
                NotificationOverlay.notifications.add(0, previous);
                notifyItemInserted(0);
                found = true;
                // Only the first qualifying match is moved; any later row with the same id stays
                // where it is.
                break;
            }
        }

        // With no replaceable match, the item is added as a new row at index 0 in both lists.
        if (!found) {
            NotificationOverlay.notifications.add(0, item);
            this.items.add(0, item);
            notifyItemInserted(0);
        }
        // Called on every insert; addClearItem adds the row only while hasClearItem is false.
        addClearItem();

        Logger.debug(TAG, "==========onItemInsert==============>>>1:" + item.getMessageType() + "&" + item.getPackageName() + "&" + items.size() + "&" + found);

    }


    /**
     * A swipe is handled exactly like a dismissal, which deletes the row at the reported position.
     */
    @Override
    public void onItemSwiped(RecyclerView.ViewHolder viewHolder, int position) {
        onItemDismissed(viewHolder, position);
    }

    @Override
    public void onItemDismissed(RecyclerView.ViewHolder viewHolder, int position) {
        deleteAt(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps the same two positions in both lists to keep them aligned, then reports the move;
        // it always returns true, accepting the move.
        Collections.swap(this.items, fromPosition, toPosition);
        Collections.swap(NotificationOverlay.notifications, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * An ad row with an ad provider forwards the tap to the ad icon's own click handling. Any
     * other row sends a broadcast carrying the row's package name.
     */
    public void onItemClick(RecyclerView.ViewHolder vh, final HeadlineItem item, int position) {

        Logger.debug(TAG, "==========onItemClick==============>>>1:" + position + "&" + vh + "&" + item.getMessageType());

        // The ad branch needs all three conditions: the holder is an AdHolder, the row is an ad
        // and an ad provider is set. Otherwise even an ad row falls through to the broadcast.
        if (vh instanceof AdHolder && item.getMessageType() == 1 && LockScreenManager.lockScreenAd.getAdProvider() != null) {
            AdHolder adHolder = (AdHolder) vh;
            adHolder.icon.performClick();
        } else {

            String secondParameter = "";
            // Only phone rows pass their text as the second parameter; every other row sends an
            // empty string.
            if ("com.android.phone".equals(item.getPackageName())) {
                secondParameter = item.getText();
            }
            Intent intent = new Intent("com.norvaria.headlines.action.MESSAGE_ITEM_CILICK");
            intent.putExtra("EXTRA_PKGNAME", item.getPackageName());
            intent.putExtra("EXTRA_SECOND_PARAMETER", secondParameter);
            context.sendBroadcast(intent);
        }

        // Whichever branch ran, the tapped row is then deleted through onItemDismissed and the
        // overlay is hidden, so every tap removes its row.
        notifyItemChanged(position);
        onItemDismissed(vh, position);
        NotificationOverlay.getInstance(context).hide();
    }

    /**
     * Deletes index 0 one time fewer than the row count, which includes the clear row. Example:
     * [A, B, clear] has size 3, so deleteAt(0) runs twice. The first call leaves [B, clear]; the
     * second removes B, finds one row left, removes the clear row and calls the listener. The
     * clear row is never deleted directly here.
     */
    public void clearAll() {
        if (items != null) {
            int size = itemCount();
            for (int i = 0; i < size - 1; i++) {
                deleteAt(0);
            }
        }
    }

    /**
     * 多次删除一个item时，position会大于items.size()
     */
    private void deleteAt(int position) {
        Logger.debug(TAG, "==========deletePosition==============>>>1:" + position + "&" + items.size());
        // An out of range position names no row. The whole list and the overlay list are wiped
        // instead, the clear row flag is reset and the listener is told the list is empty.
        if (position >= items.size()) {
            NotificationOverlay.notifications.clear();
            items.clear();
            notifyDataSetChanged();
            hasClearItem = false;
            if (listener != null) {
                listener.onClear();
            }
        } else {
            HeadlineItem item = this.items.get(position);
            // Deleting an ad row stops the ad refresh in LockScreenManager.
            if (item.getMessageType() == 1) {
                LockScreenManager.getInstance(context).cancelAdRefresh();
            }

            // The bitmap is recycled before the row leaves the list. The item object is still read
            // below for its id, package and notification data.
            recycleBitmap(item);

            this.items.remove(position);
            notifyItemRemoved(position);
            //移除最后一个item
            if (this.items.size() == 1) {
                this.items.remove(0);
                notifyItemRemoved(0);
                hasClearItem = false;
                if (listener != null) {
                    listener.onClear();
                }

            }

            // The clear row has no entry in the overlay list or in LockScreenManager, so only
            // other rows are removed there and cancelled. The overlay removal uses the original
            // position, which matches because the lists were aligned before this delete. Example:
            // with [A, clear] and overlay [A], deleting 0 empties items and then removes A from
            // the overlay at 0.
            if (item.getMessageType() != 8) {
                NotificationOverlay.notifications.remove(position);
                LockScreenManager.getInstance(context).removeNotice(item.getUniqueId(), true);
                // The cancel broadcast is sent only on API 18 and above, and the notification key
                // is added only on API 21 and above.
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
        }
    }


    /**
     * Holder for plain notice rows (view types 0 and 3): an icon, a title, dimmed text and a time.
     */
    class NoticeHolder extends MessageHolder {

        public NoticeHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.message_icon);
            titleView = itemView.findViewById(R.id.message_contenttitle);
            contentView = itemView.findViewById(R.id.message_contenttext);
            timeView = itemView.findViewById(R.id.message_time);
            contentView.setAlpha(0.6f);
        }

        @Override
        public void bind(final HeadlineItem item, final int position) {
            super.bind(item, position);
            itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is read with getAdapterPosition at click time rather
                            // than taken from bind, because inserts at the top and deletions shift
                            // rows after they are bound.
                            onItemClick(NoticeHolder.this, item, getAdapterPosition());
                        }
                    }
            );
            bindTime(item);
            // A recycled bitmap cannot be drawn, so it is treated like a missing one and
            // bindHeader is used instead.
            if (item.getBitmap() != null && !item.getBitmap().isRecycled()) {
                icon.setImageBitmap(item.getBitmap());
            } else {
                bindHeader(item);
            }
        }
    }

    /**
     * Holder for ad rows (view type 1): an icon, a cover image and a detail layout, all filled by
     * the ad provider.
     */
    class AdHolder extends MessageHolder {

        private RecyclingImageView adImage;
        private TextView arrowView;
        private RelativeLayout detailLayout;

        public AdHolder(View itemView) {
            super(itemView);


            icon = itemView.findViewById(R.id.message_icon_ad);
            adImage = itemView.findViewById(R.id.message_ad_image);
            titleView = itemView.findViewById(R.id.message_contenttitle);
            contentView = itemView.findViewById(R.id.message_contenttext);
            timeView = itemView.findViewById(R.id.message_time);
            arrowView = itemView.findViewById(R.id.arrow_right);
            detailLayout = itemView.findViewById(R.id.message_item_detail);

            arrowView.setAlpha(0.6f);

        }

        @Override
        public void bind(final HeadlineItem item, final int position) {
            super.bind(item, position);
            itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClick(AdHolder.this, item, getAdapterPosition());
                        }
                    }
            );

            bindContent(item);

            // The time slot shows the ad label instead of a time, dimmed to 0.3 alpha.
            timeView.setText(context.getResources().getString(R.string.type_ad));
            timeView.setAlpha(0.3F);

            icon.setVisibility(View.VISIBLE);
            adImage.setVisibility(View.VISIBLE);


            // After a new ad arrives, both images are cleared first so that the previous ad's
            // pictures do not stay in the views.
            if (hasAdItem) {
                icon.setImageDrawable(null);
                adImage.setImageDrawable(null);
            }


            // Without a provider nothing is drawn and hasAdItem stays set, so the clearing repeats
            // on later binds until a provider exists.
            if (LockScreenManager.lockScreenAd.getAdProvider() != null) {
                LockScreenManager.lockScreenAd.getAdProvider().displayCoverImage(context, adImage);
                LockScreenManager.lockScreenAd.getAdProvider().displayIcon(context, icon);
                if (hasAdItem) {
                    LockScreenManager.lockScreenAd.resetLayout(detailLayout);
                    hasAdItem = false;
                }
            }

        }

    }

    /**
     * Holder for view type 2, with a row of app icons under the title and text.
     */
    class NotificationHolder extends MessageHolder {

        private LinearLayout iconRow;
        private List<Drawable> icons = new ArrayList<Drawable>();

        public NotificationHolder(View itemView) {
            super(itemView);
            iconRow = itemView.findViewById(R.id.app_icon);
            titleView = itemView.findViewById(R.id.message_contenttitle);
            contentView = itemView.findViewById(R.id.message_contenttext);
            contentView.setAlpha(0.6f);

            // Icons are gathered once per holder from LockerUtils.importantPackages, skipping
            // packages with no icon and stopping at four, and one image view is added per icon.
            // Example: with six packages where only the second has no icon, the icons come from
            // the first, third, fourth and fifth.
            for (int i = 0; i < LockerUtils.importantPackages.size() && icons.size() != 4; i++) {
                String pkg = LockerUtils.importantPackages.get(i);
                Drawable drawable = LockerUtils.getAppIcon(context, pkg);
                if (drawable != null) {
                    icons.add(drawable);
                }
            }

            for (int i = 0; i < icons.size(); i++) {
                iconRow.addView(new RecyclingImageView(context));
            }
        }

        @Override
        public void bind(final HeadlineItem item, final int position) {
            super.bind(item, position);
            itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClick(NotificationHolder.this, item, getAdapterPosition());
                        }
                    }
            );
            bindContent(item);
            // Each view gets weight 1 so the icons spread across the row. The cast holds because
            // addView without params gives each child the LinearLayout's default
            // LinearLayout.LayoutParams.
            for (int i = 0; i < icons.size(); i++) {
                RecyclingImageView imageView = (RecyclingImageView) iconRow.getChildAt(i);
                imageView.setImageDrawable(icons.get(i));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                params.weight = 1;
                imageView.setLayoutParams(params);
            }
        }
    }

    /**
     * Holder for view type 4, showing up to eight recently used app icons in two rows of four.
     */
    class AppIconsHolder extends MessageHolder {

        private LinearLayout iconsRowOne;
        private LinearLayout iconsRowTwo;
        private List<Drawable> icons = new ArrayList<Drawable>();

        public AppIconsHolder(View itemView) {
            super(itemView);
            iconsRowOne = itemView.findViewById(R.id.app_icon_one);
            iconsRowTwo = itemView.findViewById(R.id.app_icon_two);
            icon = itemView.findViewById(R.id.message_icon);
            titleView = itemView.findViewById(R.id.message_contenttitle);
            contentView = itemView.findViewById(R.id.message_contenttext);
            contentView.setAlpha(0.6f);
            timeView = itemView.findViewById(R.id.message_time);


            // Icons are collected once per holder from MemoryUtils.getRecentPackages, skipping
            // packages without an icon and stopping at eight.
            ArrayList<String> recentPackages = MemoryUtils.getRecentPackages(context);
            for (int i = 0; i < recentPackages.size() && icons.size() != 8; i++) {
                String pkg = recentPackages.get(i);
                Drawable drawable = LockerUtils.getAppIcon(context, pkg);
                if (drawable != null) {
                    icons.add(drawable);
                }
            }

            // Row one gets one view per icon, up to four.
            if (icons.size() > 0) {
                iconsRowOne.setVisibility(View.VISIBLE);
                for (int i = 0; i < icons.size(); i++) {
                    if (i < 4) {
                        RecyclingImageView iconView = new RecyclingImageView(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.weight = 1;
                        iconsRowOne.addView(iconView, params);
                    }
                }
            }

            // Once there are more than four icons, row two gets four views even if there are fewer
            // than eight icons. Example: six icons give four views in row one and four in row two,
            // and bind fills only the first two of row two.
            if (icons.size() > 4) {
                iconsRowTwo.setVisibility(View.VISIBLE);
                for (int i = 0; i < 4; i++) {
                    RecyclingImageView iconView = new RecyclingImageView(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.weight = 1;
                    iconsRowTwo.addView(iconView, params);
                }
            }

        }

        @Override
        public void bind(final HeadlineItem item, final int position) {
            super.bind(item, position);
            itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClick(AppIconsHolder.this, item, getAdapterPosition());
                        }
                    }
            );
            bindHeader(item);
            bindIcon(item);
            // Icon i goes to row one at index i when i is below 4, otherwise to row two at index i
            // - 4. There are never more than eight icons, so every icon has a view.
            for (int i = 0; i < icons.size(); i++) {
                if (i < 4) {
                    RecyclingImageView icon = (RecyclingImageView) iconsRowOne.getChildAt(i);
                    icon.setImageDrawable(icons.get(i));
                } else if (i < 8) {
                    RecyclingImageView icon = (RecyclingImageView) iconsRowTwo.getChildAt(i - 4);
                    icon.setImageDrawable(icons.get(i));
                }
            }
        }
    }

    /**
     * Holder shared by view types 5, 6 and 7, showing a header, a time and three preview images.
     */
    class UpdatedHolder extends MessageHolder {

        private RecyclingImageView imageOne;
        private RecyclingImageView imageTwo;
        private RecyclingImageView imageThree;

        public UpdatedHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.message_icon);
            titleView = itemView.findViewById(R.id.message_contenttitle);
            contentView = itemView.findViewById(R.id.message_contenttext);
            timeView = itemView.findViewById(R.id.message_time);
            imageOne = itemView.findViewById(R.id.message_image_one);
            imageTwo = itemView.findViewById(R.id.message_image_two);
            imageThree = itemView.findViewById(R.id.message_image_three);
            contentView.setAlpha(0.6f);
        }

        @Override
        public void bind(final HeadlineItem item, final int position) {
            super.bind(item, position);
            itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemClick(UpdatedHolder.this, item, getAdapterPosition());
                        }
                    }
            );

            bindHeader(item);
            bindTime(item);

            String urlOne;
            String urlTwo;
            String urlThree;
            // The message type picks the prefs keys. Type 5 reads wallpaper URLs and type 6 style
            // preview URLs; any other type, which here can only be 7, reads news URLs. An unset
            // key yields the empty default.
            if (item.getMessageType() == 5) {

                urlOne = prefs.getString("LATEST_WALLPAPER_URL_ONE", "");
                urlTwo = prefs.getString("LATEST_WALLPAPER_URL_TWO", "");
                urlThree = prefs.getString("LATEST_WALLPAPER_URL_THREE", "");

            } else if (item.getMessageType() == 6) {

                urlOne = prefs.getString("LATEST_MAIN_SCREEN_STYLE_PREVIEW_URL_ONE", "");
                urlTwo = prefs.getString("LATEST_MAIN_SCREEN_STYLE_PREVIEW_URL_TWO", "");
                urlThree = prefs.getString("LATEST_MAIN_SCREEN_STYLE_PREVIEW_URL_THREE", "");

            } else {
                urlOne = prefs.getString("LATEST_NEWS_URL_ONE", "");
                urlTwo = prefs.getString("LATEST_NEWS_URL_TWO", "");
                urlThree = prefs.getString("LATEST_NEWS_URL_THREE", "");
            }

            loadImage(context, urlOne, imageOne);
            loadImage(context, urlTwo, imageTwo);
            loadImage(context, urlThree, imageThree);
        }

    }

    /**
     * Holder for the trailing clear row (view type 8), whose only control is the clear button.
     */
    class MessageClearHolder extends MessageHolder {

        private ImageView clearButton;

        public MessageClearHolder(View itemView) {
            super(itemView);
            clearButton = itemView.findViewById(R.id.img_message_clear);

        }

        @Override
        public void bind(HeadlineItem item, int position) {
            super.bind(item, position);
            // Tapping the button runs clearAll, which removes every other row and then the clear
            // row itself.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearAll();
                }
            });
        }


    }


    /**
     * Called by deleteAt when the list is emptied, either by removing the last row or by an out of
     * range delete.
     */
    public interface ClearListener {
        void onClear();
    }

}
