/*
 * Binds a text message sent by the user that quotes an item. It adds a quote card with a type
 * name, title, description and thumbnail under the text from ChatRightTextCell. The card's width
 * follows the measured content and has a floor, and a tap on it gives the quote to the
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

/**
 * The quote views are looked up in the same item view as the parent's text view, so one layout
 * holds both.
 */
public class ChatRightTextQuoteCell extends ChatRightTextCell {
    private RelativeLayout layoutQuote;
    private TextView tvQuoteName;
    private TextView tvQuoteTitle;
    private TextView tvQuoteDescription;
    private ImageView imgQuoteThumbnail;
    private LinearLayout layoutContent;

    public ChatRightTextQuoteCell(@NonNull View itemView) {
        super(itemView);

        layoutQuote = itemView.findViewById(R.id.layout_quote);
        tvQuoteName = itemView.findViewById(R.id.tv_quote_name);
        tvQuoteTitle = itemView.findViewById(R.id.tv_quote_title);
        tvQuoteDescription = itemView.findViewById(R.id.tv_quote_description);
        imgQuoteThumbnail = itemView.findViewById(R.id.img_quote_thumbnail);
        layoutContent = itemView.findViewById(R.id.layout_content);
    }

    /**
     * The parent sets the text and its max width first, so the measurement below reflects the real
     * message text.
     */
    @Override
    public void assign(Context context, @NonNull Message message, @NonNull ActionListener actionListener) {
        super.assign(context, message, actionListener);

        // With no quote the card is neither resized nor refilled.
        final MessageQuote quoteObject = message.realmGet$quoteObject();
        if (quoteObject != null) {
            // UNSPECIFIED specs measure layoutContent at its natural width, ignoring what its
            // parent would allow.
            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            layoutContent.measure(w, h);
            // The 7dp is taken from the content width and the card is kept to at least 200dp.
            // Content measuring 260dp gives a 253dp card, while 120dp gives 113dp and the floor of
            // 200dp is used.
            int width = layoutContent.getMeasuredWidth() - ScreenUtil.dip2px(context, 7);
            int leastW = ScreenUtil.dip2px(context, 200);

            // Needs layoutQuote to sit inside a RelativeLayout for this cast to work.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutQuote.getLayoutParams();
            params.width = Math.max(leastW, width);
            layoutQuote.setLayoutParams(params);

            tvQuoteName.setText(ChatQuote.typeName(quoteObject.realmGet$type()));
            tvQuoteTitle.setText(quoteObject.realmGet$title());
            tvQuoteDescription.setText(quoteObject.realmGet$info());

            if (!TextUtils.isEmpty(quoteObject.realmGet$thumbnailURLString())) {
                // URLHelper builds a small-thumb URL from the stored thumbnail path.
                String thumbnailURLString = URLHelper.imageURL(quoteObject.realmGet$thumbnailURLString(), URLHelper.ImageSize.ThumbSmall);
                Glide.with(context).load(thumbnailURLString).into(imgQuoteThumbnail);
            }
            else {
                // The page_bg colour fills the thumbnail slot when there is no image, covering any
                // image from an earlier bind.
                imgQuoteThumbnail.setImageResource(R.color.page_bg);
            }
        }
        layoutQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click listener is attached to every row, and this check keeps rows with no
                // quote from calling tapQuote.
                if (quoteObject != null) {
                    actionListener.tapQuote(quoteObject);
                }
            }
        });
    }
}
