/*
 * setMessages builds a flat list of Row (type plus message), and a ListView shows it with one view
 * type per layout. getView creates a cell object once per new view, stores it as the view's tag
 * and calls its assign on each bind. Each cell gets this adapter as its ActionListener, so taps on
 * avatars, images, quotes, audio and failed messages come back here. Audio state lives in
 * audioCells, playingMessage and playStarted. getView records which message each audio cell shows,
 * tapPlayAudio finds the message by file path, and the PlayerMeter listener redraws all known
 * audio cells when playback starts and ends.
 */
package com.lorrato.mgbottle.ui.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.core.Audio.player.PlayerMeter;
import com.lorrato.mgbottle.helpers.MediaCacheHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.MessageQuote;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.ui.activitys.ProfileActivity;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatBaseCell;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatLeftAudioCell;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatLeftGiftCell;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatLeftImageCell;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatLeftTextCell;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatLeftTextQuoteCell;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatRightAudioCell;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatRightGiftCell;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatRightImageCell;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatRightTextCell;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatRightTextQuoteCell;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatSafetyTipsCell;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatSectionDateCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a chat: a safety tip on top, then the messages, oldest first, each with a date row
 * before it when it comes more than five minutes after the one before. The local user's messages
 * are on the right. Each row type has its own layout and cell (ui.chat.viewholders).
 */
public class ChatAdapter extends BaseAdapter implements ChatBaseCell.ActionListener {

    /**
     * Lets the owner handle taps on a failed message; set with setOnFailedMessageClickListener.
     */
    public interface OnFailedMessageClickListener {
        void onClick(Message message);
    }

    /**
     * The type values also index LAYOUTS and must stay 0 to 11 without gaps, because ListView
     * requires every type to be below getViewTypeCount.
     */
    private static final int TYPE_SECTION_DATE = 0;
    private static final int TYPE_SAFETY_TIPS = 1;
    private static final int TYPE_LEFT_TEXT = 2;
    private static final int TYPE_RIGHT_TEXT = 3;
    private static final int TYPE_LEFT_TEXT_QUOTE = 4;
    private static final int TYPE_RIGHT_TEXT_QUOTE = 5;
    private static final int TYPE_LEFT_IMAGE = 6;
    private static final int TYPE_RIGHT_IMAGE = 7;
    private static final int TYPE_LEFT_AUDIO = 8;
    private static final int TYPE_RIGHT_AUDIO = 9;
    private static final int TYPE_LEFT_GIFT = 10;
    private static final int TYPE_RIGHT_GIFT = 11;

    // By type.
    private static final int[] LAYOUTS = {
            R.layout.chat_cell_section_date, R.layout.chat_cell_safety_tips,
            R.layout.chat_cell_left_text, R.layout.chat_cell_right_text,
            R.layout.chat_cell_left_text_quote, R.layout.chat_cell_right_text_quote,
            R.layout.chat_cell_left_image, R.layout.chat_cell_right_image,
            R.layout.chat_cell_left_audio, R.layout.chat_cell_right_audio,
            R.layout.chat_cell_left_gift, R.layout.chat_cell_right_gift};

    /**
     * Seconds, compared with differences of createdUnixTime. Example: messages at 1000, 1200 and
     * 1600 get date rows before 1000 (1000 − 0 > 300) and before 1600 (400 > 300), but not before
     * 1200.
     */
    private static final long SECTION_INTERVAL = 5 * 60;

    /**
     * A date row carries the message whose time it shows; the tips row carries a Message built
     * here.
     */
    private static class Row {
        final int type;
        final Message message;

        Row(int type, Message message) {
            this.type = type;
            this.message = message;
        }
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Row> rows = new ArrayList<>();
    /**
     * Passed to every ChatBaseCell on each bind.
     */
    private boolean showName;
    private OnFailedMessageClickListener onFailedMessageClickListener;

    // The audio cells with the message each one shows now, and the message whose audio plays.
    private final Map<Object, Message> audioCells = new HashMap<>();
    /**
     * The message whose audio was last tapped; null when nothing plays or when the tapped path
     * matched no cell.
     */
    private Message playingMessage;
    /**
     * False between the tap and PlayerMeter's onStart, which is when the cell shows the loading
     * state.
     */
    private boolean playStarted;

    ChatAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnFailedMessageClickListener(OnFailedMessageClickListener onFailedMessageClickListener) {
        this.onFailedMessageClickListener = onFailedMessageClickListener;
    }

    /**
     * Takes the messages (oldest first) as they are now. showName: the senders' names are shown
     * (group chats).
     */
    void setMessages(List<Message> messages, boolean showName) {
        this.showName = showName;
        rows.clear();

        // A new Message, not read from Realm, used only to carry the tip text to
        // ChatSafetyTipsCell.
        Message tips = new Message();
        tips.realmSet$textContent(context.getString(R.string.chat_safety_tips));
        rows.add(new Row(TYPE_SAFETY_TIPS, tips));

        String myUserID = UserSharedPreferencesUtil.getInstance().getUserID();
        // Starting at 0 gives the first message a date row whenever its time is above 300.
        long lastUnixTime = 0;
        for (Message message : messages) {
            if (message.realmGet$createdUnixTime() - lastUnixTime > SECTION_INTERVAL) {
                rows.add(new Row(TYPE_SECTION_DATE, message));
            }
            lastUnixTime = message.realmGet$createdUnixTime();
            User from = message.realmGet$fromFriend();
            // A message is on the right only when its sender's userID equals the stored user ID; a
            // null sender goes on the left.
            rows.add(new Row(typeOf(message, from != null && from.userID.equals(myUserID)), message));
        }
        notifyDataSetChanged();
    }

    /**
     * Media type is checked first; the quote form is picked only for messages that are not image,
     * audio or gift.
     */
    private static int typeOf(Message message, boolean mine) {
        int mediaType = message.realmGet$mediaType();
        if (mediaType == Message.MessageMediaType.Image.rawValue()) {
            return mine ? TYPE_RIGHT_IMAGE : TYPE_LEFT_IMAGE;
        } else if (mediaType == Message.MessageMediaType.Audio.rawValue()) {
            return mine ? TYPE_RIGHT_AUDIO : TYPE_LEFT_AUDIO;
        } else if (mediaType == Message.MessageMediaType.Gift.rawValue()) {
            return mine ? TYPE_RIGHT_GIFT : TYPE_LEFT_GIFT;
        } else if (message.realmGet$quoteObject() != null) {
            return mine ? TYPE_RIGHT_TEXT_QUOTE : TYPE_LEFT_TEXT_QUOTE;
        }
        return mine ? TYPE_RIGHT_TEXT : TYPE_LEFT_TEXT;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Message getItem(int position) {
        return rows.get(position).message;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return LAYOUTS.length;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = rows.get(position);
        // Views are inflated and given a cell only once; ListView passes a recycled view only to
        // rows of the same type, so the casts below match the tag.
        if (convertView == null) {
            convertView = inflater.inflate(LAYOUTS[row.type], parent, false);
            convertView.setTag(createCell(row.type, convertView));
        }
        Object cell = convertView.getTag();
        Message message = row.message;

        switch (row.type) {
            case TYPE_SECTION_DATE:
                ((ChatSectionDateCell) cell).assign(message);
                break;
            case TYPE_SAFETY_TIPS:
                ((ChatSafetyTipsCell) cell).assign(message);
                break;
            // The quote types are cast to the plain text cells, so each quote cell from createCell
            // has to be usable as that text cell.
            case TYPE_LEFT_TEXT:
            case TYPE_LEFT_TEXT_QUOTE:
                ((ChatLeftTextCell) cell).assign(context, message, this);
                break;
            case TYPE_RIGHT_TEXT:
            case TYPE_RIGHT_TEXT_QUOTE:
                ((ChatRightTextCell) cell).assign(context, message, this);
                break;
            case TYPE_LEFT_IMAGE:
                ((ChatLeftImageCell) cell).assign(context, message, this);
                break;
            case TYPE_RIGHT_IMAGE:
                ((ChatRightImageCell) cell).assign(context, message, this);
                break;
            case TYPE_LEFT_AUDIO:
                ((ChatLeftAudioCell) cell).assign(context, message, this);
                // Audio views are recycled only into audio rows, so this put replaces the cell's
                // earlier message and the map holds one entry per audio cell.
                audioCells.put(cell, message);
                break;
            case TYPE_RIGHT_AUDIO:
                ((ChatRightAudioCell) cell).assign(context, message, this);
                audioCells.put(cell, message);
                break;
            case TYPE_LEFT_GIFT:
                ((ChatLeftGiftCell) cell).assign(context, message, this);
                break;
            case TYPE_RIGHT_GIFT:
                ((ChatRightGiftCell) cell).assign(context, message, this);
                break;
        }
        // Only cells that are ChatBaseCell take the showName flag.
        if (cell instanceof ChatBaseCell) {
            ((ChatBaseCell) cell).showName(showName);
        }
        // Redraws the play state now, because the message this cell shows may have changed.
        if (audioCells.containsKey(cell)) {
            updatePlayState(cell);
        }
        return convertView;
    }

    private static Object createCell(int type, View view) {
        switch (type) {
            case TYPE_SECTION_DATE:
                return new ChatSectionDateCell(view);
            case TYPE_SAFETY_TIPS:
                return new ChatSafetyTipsCell(view);
            case TYPE_LEFT_TEXT:
                return new ChatLeftTextCell(view);
            case TYPE_RIGHT_TEXT:
                return new ChatRightTextCell(view);
            case TYPE_LEFT_TEXT_QUOTE:
                return new ChatLeftTextQuoteCell(view);
            case TYPE_RIGHT_TEXT_QUOTE:
                return new ChatRightTextQuoteCell(view);
            case TYPE_LEFT_IMAGE:
                return new ChatLeftImageCell(view);
            case TYPE_RIGHT_IMAGE:
                return new ChatRightImageCell(view);
            case TYPE_LEFT_AUDIO:
                return new ChatLeftAudioCell(view);
            case TYPE_RIGHT_AUDIO:
                return new ChatRightAudioCell(view);
            case TYPE_LEFT_GIFT:
                return new ChatLeftGiftCell(view);
            // TYPE_RIGHT_GIFT is the only type left for the default branch.
            default:
                return new ChatRightGiftCell(view);
        }
    }

    // ChatBaseCell.ActionListener

    @Override
    public void tapAvatar(User user) {
        context.startActivity(ProfileActivity.createIntent(context, user.userID));
    }

    /**
     * Plays the tapped audio, or stops it when it is the one playing.
     */
    @Override
    public void tapPlayAudio(String filePath) {
        // Scans the bound audio cells for one showing this path; if several match, the last one
        // scanned wins.
        Message message = null;
        for (Map.Entry<Object, Message> entry : audioCells.entrySet()) {
            if (filePath.equals(audioFilePathOf(entry.getKey()))) {
                message = entry.getValue();
            }
        }
        PlayerMeter playerMeter = PlayerMeter.getInstance();
        // Decided before stopping: a second tap on the playing message only stops it.
        boolean wasPlaying = message != null && message == playingMessage;
        if (playingMessage != null) {
            playerMeter.stop();
        }
        if (wasPlaying) {
            return;
        }

        playingMessage = message;
        playStarted = false;
        // The listener is replaced on every tap. onStart switches the cells from loading to
        // playing, and onComplete clears playingMessage so that every audio cell shows stop.
        playerMeter.setOnPlayListener(new PlayerMeter.OnPlayListener() {
            @Override
            public void onStart() {
                playStarted = true;
                updatePlayStates();
            }

            @Override
            public void onComplete() {
                playingMessage = null;
                updatePlayStates();
            }
        });
        playerMeter.playUrl(filePath);
        // Redraws right away so that the tapped cell shows loading before playback begins.
        updatePlayStates();
    }

    @Override
    public void tapImage(Message message, final ImageView imageView) {
        // A full-screen dialog first shows the thumbnail's drawable, then the cached original once
        // MediaCacheHelper has it; a failure leaves the thumbnail.
        final ImageView fullImage = new ImageView(context);
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(fullImage);
        fullImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        fullImage.setImageDrawable(imageView.getDrawable());
        dialog.show();

        MediaCacheHelper.cachedAttachmentOfMessageOrCache(message, new MediaCacheHelper.Callback() {
            @Override
            public void onFailure(int statusCode, String error, String detail) {
            }

            @Override
            public void onCompletion(final String filePath) {
                // The cache callback may come on another thread, so the image load is posted to
                // the main looper, and it is skipped if the dialog was closed meanwhile.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            Glide.with(context).load(filePath).into(fullImage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the whole quote (the card may cut it short).
     */
    @Override
    public void tapQuote(MessageQuote quote) {
        // The title comes from the quote's type; the body is the title and the info on separate
        // lines.
        new AlertDialog.Builder(context)
                .setTitle(ChatQuote.typeName(quote.realmGet$type()))
                .setMessage(quote.realmGet$title() + "\n" + quote.realmGet$info())
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    @Override
    public void tapFailed(Message message) {
        // Taps are ignored when no listener is set.
        if (onFailedMessageClickListener != null) {
            onFailedMessageClickListener.onClick(message);
        }
    }

    /**
     * Stops the audio this chat plays, if any.
     */
    void stopAudio() {
        // Acts only when this adapter started playback; removing the listener stops later
        // callbacks from redrawing these cells.
        if (playingMessage != null) {
            PlayerMeter.getInstance().stop();
            PlayerMeter.getInstance().removePlayListener();
        }
    }

    private void updatePlayStates() {
        for (Object cell : audioCells.keySet()) {
            updatePlayState(cell);
        }
    }

    private void updatePlayState(Object cell) {
        // STOP unless this cell shows playingMessage; then LOADING until onStart, PLAYING after
        // it. The left cell's constants serve both sides.
        int state = ChatLeftAudioCell.PLAY_STATE_STOP;
        if (playingMessage != null && audioCells.get(cell) == playingMessage) {
            state = playStarted ? ChatLeftAudioCell.PLAY_STATE_PLAYING : ChatLeftAudioCell.PLAY_STATE_LOADING;
        }
        // audioCells only holds left or right audio cells, so any cell that is not left is right.
        if (cell instanceof ChatLeftAudioCell) {
            ((ChatLeftAudioCell) cell).setPlayState(state);
        } else {
            ((ChatRightAudioCell) cell).setPlayState(state);
        }
    }

    private static String audioFilePathOf(Object cell) {
        return cell instanceof ChatLeftAudioCell ? ((ChatLeftAudioCell) cell).audioFilePath : ((ChatRightAudioCell) cell).audioFilePath;
    }
}
