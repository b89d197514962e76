/*
 * Shows one conversation's messages as chat bubbles. The adapter wraps the caller's list of Chat
 * rows and decrypts each stored message through the shared RSAUtil instance when a row is bound.
 * It formats the timestamp and places the bubble on the left when inOut is 0 and on the right
 * otherwise; add appends to that same list and refreshes the view.
 */
package com.norlalor.securetext.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlalor.securetext.R;
import com.norlalor.securetext.model.Chat;
import com.norlalor.securetext.utility.RSAUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ChatAdapter extends BaseAdapter {

    private Context context;
    /**
     * The list passed in is kept rather than copied, so add also changes the caller's list.
     */
    private List<Chat> chats;
    private String name = null;
    private SimpleDateFormat sdf = null;

    public ChatAdapter(Context context, List<Chat> chats, String name) {
        this.context = context;
        this.chats = chats;
        this.name = name;
        // The pattern gives day-month-year with a 12-hour clock and an AM/PM marker, so a time of
        // 14:05 prints as 02:05 PM.
        sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm aa");
    }

    @Override
    public int getCount() {
        return chats.size();
    }

    @Override
    public Object getItem(int position) {
        return chats.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.raw_chat, null);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        final Chat chat = chats.get(position);
        // Messages are held encrypted in the list and decrypted on every bind, so scrolling back
        // to a row repeats the decryption.
        holder.messageTextView.setText(RSAUtil.getInstance().decrypt(chat.getMessage()));
        holder.timeTextView.setText(getFormatTime(chat.getTime()));
        // A value of 0 is drawn with the you background on the left; any other value gets the me
        // background on the right.
        if (chat.getInOut() == 0) {
            holder.mainLayout.setBackgroundResource(R.drawable.you);
            // Fresh LayoutParams are built in both branches because a recycled row may still carry
            // the opposite alignment rule.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.mainLayout.setLayoutParams(params);
        } else {
            holder.mainLayout.setBackgroundResource(R.drawable.me);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.mainLayout.setLayoutParams(params);
        }
        return row;
    }

    public class ViewHolder {

        TextView messageTextView;
        TextView timeTextView;
        RelativeLayout mainLayout;
        public final View root;

        public ViewHolder(View root) {
            messageTextView = (TextView) root.findViewById(R.id.messageTextView);
            timeTextView = (TextView) root
                    .findViewById(R.id.timeTextView);
            mainLayout = (RelativeLayout) root.findViewById(R.id.rlRootLayout);
            this.root = root;
        }
    }

    /**
     * The time is epoch milliseconds, as parsed from the chat table's text time column.
     */
    private String getFormatTime(long time) {
        Date dt = new Date(time);
        return sdf.format(dt);
    }

    public void add(Chat chat) {
        chats.add(chat);
        notifyDataSetChanged();
    }
}
