/*
 * Feeds a ListView with one row per ContactInfo from the list it was given. getView reuses
 * recycled rows through a ViewHolder kept in the row's tag, so the child views are looked up only
 * once per inflated row. Row ids are simply positions.
 */
package com.norlalor.securetext.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlalor.securetext.R;
import com.norlalor.securetext.model.ContactInfo;

import java.util.List;

/**
 * A row per contact: name, mobile and the unread count, shown only when above 0.
 */
public class ContactAdapter extends BaseAdapter {

    private Context context;
    private List<ContactInfo> contactInfos;

    public ContactAdapter(Context context, List<ContactInfo> contactInfos) {
        this.context = context;
        this.contactInfos = contactInfos;
    }

    @Override
    public int getCount() {
        return contactInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return contactInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id no longer matches the same contact once the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // A new row is inflated and given a holder only when there is no recycled view. A recycled
        // row brings back its holder from the tag.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.raw_contact, null);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        final ContactInfo contactInfo = contactInfos.get(position);
        holder.nameTextView.setText(contactInfo.getName());
        holder.mobileTextView.setText(contactInfo.getMobile());
        // Both branches set visibility, because a recycled row may still carry the badge from
        // another contact.
        if (contactInfo.getUnreadNotification() > 0) {
            holder.unreadTextView.setVisibility(View.VISIBLE);
            holder.unreadTextView.setText(String.valueOf(contactInfo.getUnreadNotification()));
        } else {
            holder.unreadTextView.setVisibility(View.GONE);
        }
        return row;
    }

    /**
     * Holds the row's three TextViews and the root view so that getView can fill a row without
     * searching it again.
     */
    public class ViewHolder {

        TextView nameTextView;
        TextView mobileTextView;
        TextView unreadTextView;
        public final View root;

        public ViewHolder(View root) {
            nameTextView = (TextView) root.findViewById(R.id.nameTextView);
            mobileTextView = (TextView) root.findViewById(R.id.mobileTextView);
            unreadTextView = (TextView) root.findViewById(R.id.unreadTextView);
            this.root = root;
        }
    }
}
