/*
 * Binds a received text message that carries a quote (a shared item with a type, title,
 * description and optional thumbnail) beneath the text. The parent assign runs first, and then,
 * only when the message has a quote object, the quote card is sized to the content bubble and
 * filled in. The card's click listener is attached on every bind and hands the quote to the
 * ActionListener.
 */
package com.lorrato.mgbottle.ui.chat.viewholders;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.MessageQuote;
import com.lorrato.mgbottle.ui.chat.ChatQuote;
import com.lorrato.mgbottle.utils.ScreenUtil;

public class ChatLeftTextQuoteCell extends ChatLeftTextCell {
    /**
     * Card that holds the quote; its width is set on each bind to follow the measured width of
     * layoutContent.
     */
    private RelativeLayout layoutQuote;
    private TextView tvQuoteName;
    private TextView tvQuoteTitle;
    private TextView tvQuoteDescription;
    private ImageView imgQuoteThumbnail;
    private LinearLayout layoutContent;

    public ChatLeftTextQuoteCell(@NonNull View itemView) {
        super(itemView);

        layoutQuote = itemView.findViewById(R.id.layout_quote);
        tvQuoteName = itemView.findViewById(R.id.tv_quote_name);
        tvQuoteTitle = itemView.findViewById(R.id.tv_quote_title);
        tvQuoteDescription = itemView.findViewById(R.id.tv_quote_description);
        imgQuoteThumbnail = itemView.findViewById(R.id.img_quote_thumbnail);
        layoutContent = itemView.findViewById(R.id.layout_content);
    }

    /**
     * Calls the parent first so the text cell is bound before the content layout is measured here.
     */
    @Override
    public void assign(Context context, @NonNull Message message, ActionListener actionListener) {
        super.assign(context, message, actionListener);

        // A null quote skips sizing and filling, so the quote views keep whatever they showed
        // before.
        final MessageQuote quoteObject = message.realmGet$quoteObject();
        if (quoteObject != null) {
            // Two zero-size UNSPECIFIED specs let layoutContent report its natural size, with no
            // limit from its parent.
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            layoutContent.measure(w, h);

            // The card is the content width less 7dp, but never under 200dp: content of 300dp
            // gives 293dp, while content of 150dp gives 143dp, so the 200dp floor wins.
            int width = layoutContent.getMeasuredWidth() - ScreenUtil.dip2px(context, 7);
            int leastW = ScreenUtil.dip2px(context, 200);
            // The cast needs layoutQuote's parent to be a RelativeLayout, or a ClassCastException
            // is thrown.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutQuote.getLayoutParams();
            params.width = Math.max(leastW, width);
            layoutQuote.setLayoutParams(params);

            tvQuoteName.setText(ChatQuote.typeName(quoteObject.realmGet$type()));
            tvQuoteTitle.setText(quoteObject.realmGet$title());
            tvQuoteDescription.setText(quoteObject.realmGet$info());

            // A thumbnail path is turned into a small-thumb image URL before Glide loads it into
            // the ImageView.
            if (!TextUtils.isEmpty(quoteObject.realmGet$thumbnailURLString())) {
                String thumbnailURLString = URLHelper.imageURL(quoteObject.realmGet$thumbnailURLString(), URLHelper.ImageSize.ThumbSmall);
                Glide.with(context).load(thumbnailURLString).into(imgQuoteThumbnail);
            }
            else {
                // With no thumbnail, the page_bg colour replaces any image left in the recycled
                // view, and a load still running for it is cancelled.
                Glide.with(context).clear(imgQuoteThumbnail);
                imgQuoteThumbnail.setImageResource(R.color.page_bg);
            }
        }
        // The listener is attached even with no quote, and the null check inside makes taps do
        // nothing in that case.
        layoutQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (quoteObject != null) {
                    actionListener.tapQuote(quoteObject);
                }
            }
        });
    }
}
