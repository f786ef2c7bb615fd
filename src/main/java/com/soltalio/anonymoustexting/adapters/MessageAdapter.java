/*
 * Binds a conversation's messages to a list as chat bubbles, choosing an incoming or outgoing
 * layout from the received flag. Each bubble shows either up to ten images loaded synchronously
 * from the media paths or the text, plus a local date. Messages not received also get a delivery
 * status and, for failed sends, a warning button. Long-pressing an image offers to save it as a
 * PNG under the external Pictures folder. The warning dialog's Resend and Delete choices call back
 * into the ConvosActivity that must be the adapter's context.
 */
package com.soltalio.anonymoustexting.adapters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soltalio.anonymoustexting.Activities.ConvosActivity;
import com.soltalio.anonymoustexting.Misc.AppUtils;
import com.soltalio.anonymoustexting.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class MessageAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Message> messages;
    private DisplayImageOptions imageOptions;

    public MessageAdapter(Context context, ArrayList<Message> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep recycled rows from crossing between the incoming and outgoing
        // layouts. getItemViewType must therefore return only 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Message msg = this.getMessageAt(position);

        // 0 selects the incoming layout and 1 the outgoing one, matching the inflate choice in
        // getView.
        if(msg.isReceived()) { return 0; }
        else { return 1; }
    }

    @Override
    public int getCount() {
        return this.messages.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getMessageAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Message getMessageAt(int position) {
        return this.messages.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = this.getMessageAt(position);
        MessageViewHolder holder;

        // A recycled row always comes from the same view type, so its added image views and
        // spinner already exist and are not added again.
        if(convertView == null) {
            //Create a view based on the view type
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (this.getItemViewType(position) == 0) {
                convertView = inflater.inflate(R.layout.convos_list_item_in, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.convos_list_item_out, parent, false);
            }

            //Create a new view holder
            holder = new MessageViewHolder();
            convertView.setTag(holder);

            holder.messageContainer = convertView.findViewById(R.id.linearMsg);
            holder.messageText = convertView.findViewById(R.id.lblMsg);
            holder.dateText = convertView.findViewById(R.id.lblDate);
            holder.statusText = convertView.findViewById(R.id.lblStatus);
            holder.warningButton = convertView.findViewById(R.id.btnWarning);

            //Setup images
            holder.imageViews = new ImageView[10];
            // Ten ImageViews are created once per inflated row and reused afterwards, which caps
            // how many images any message can display at ten.
            for(int i = 0; i < 10; i++) {
                ImageView view = new ImageView(context);
                view.setAdjustViewBounds(true);
                view.setVisibility(View.GONE);
                holder.imageViews[i] = view;

                // addView appends each image after the container's existing children from the
                // layout.
                holder.messageContainer.addView(view);
            }

            //Setup loading indicator
            ProgressBar indicator = new ProgressBar(context);
            // Each row gets one hidden spinner, centred horizontally and added after the ten image
            // views.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER_HORIZONTAL;

            indicator.setLayoutParams(params);
            indicator.setVisibility(View.GONE);
            holder.progressBar = indicator;

            holder.messageContainer.addView(indicator);

            //Set the max width
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // The width cap is the screen width minus 70 dp. For example, on a 1080 px screen
            // where dpToPx(70) gives 210, the text and every image are capped at 870 px.
            int maxWidth = displayMetrics.widthPixels - AppUtils.dpToPx(70);
            holder.messageText.setMaxWidth(maxWidth);

            for(int i = 0; i < 10; i++) {
                holder.imageViews[i].setMaxWidth(maxWidth);
            }

        }
        else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        //Hide the images and message if no images or messages
        if(holder != null) {
            //The imageviews and the text exist in different get view calls
            for(int i = 0; i < 10; i++) {
                // Everything optional is hidden first, because a recycled row may still show the
                // previous message's images, text or spinner.
                holder.imageViews[i].setVisibility(View.GONE);
            }

            holder.messageText.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        }

        if(message.hasMedia()) {
            // The spinner can appear only for media messages and follows the message's
            // showProgress flag.
            holder.progressBar.setVisibility(message.isShowProgress() ? View.VISIBLE : View.GONE);

            String localPath;
            // The number of images shown is getMediaCount capped at 10, not the size of the path
            // list. A mediaCount of 12 shows 10 images, and a media message with mediaCount 0
            // shows neither images nor text.
            for(int i = 0; i < (message.getMediaCount() > 10 ? 10 : message.getMediaCount()); i++) {
                localPath = message.getMediaPaths().get(i);

                // loadImageSync decodes on the calling thread, which is the UI thread during
                // getView. The bitmap is captured so that a later save writes exactly what is
                // displayed.
                final Bitmap bitmap = ImageLoader.getInstance().loadImageSync(localPath, this.imageOptions);

                holder.imageViews[i].setImageBitmap(bitmap);
                holder.imageViews[i].setVisibility(View.VISIBLE);
                // The menu listener is replaced on every bind, so the message and bitmap it
                // captures always belong to the item currently shown.
                holder.imageViews[i].setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                    @Override
                    public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
                        menu.setHeaderTitle("Image");
                        MenuItem saveImgMenu = menu.add(Menu.NONE, 0, 0, "Save image");
                        saveImgMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                saveImage(v.getContext(), message.getAddress(), message.getCreatedAt(), bitmap);
                                return true;
                            }
                        });
                    }
                });
            }
        }
        else {
            holder.messageText.setText(message.getText());
            holder.messageText.setVisibility(View.VISIBLE);
        }

        //Format the date
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, MMM d, h:mm a");
        dateFormatter.setTimeZone(TimeZone.getDefault());

        // The pattern gives weekday, month, day and 12-hour time with AM/PM in the default locale
        // and time zone. format throws on a null createdAt, so every bound message needs a date.
        holder.dateText.setText(dateFormatter.format(message.getCreatedAt()));

        // Received messages never show a status. INVISIBLE rather than GONE keeps the label's
        // space in the row.
        if (message.isReceived()) {
            holder.statusText.setVisibility(View.INVISIBLE);
        }
        else {
            //Format the state
            String state = message.getState();

            if (TextUtils.isEmpty(state)) {
                holder.statusText.setVisibility(View.INVISIBLE);
            }
            else {

                // Only the lower-case states delivered, sent, failed, undelivered and pending set
                // the label. Any other non-empty state keeps the text from the view's previous
                // bind but is still made visible.
                if (state.equals("delivered") || state.equals("sent")) {
                    holder.statusText.setText("Delivered");
                }
                else if (state.equals("failed") || state.equals("undelivered")) {
                    holder.statusText.setText("Not Delivered");
                }
                else if (state.equals("pending")) {
                    holder.statusText.setText("Sending...");
                }

                // For colour, delivered, failed and undelivered match in any case, while sent and
                // pending must be lower case.
                if (state.equalsIgnoreCase("delivered") || state.equals("sent")) {
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.green_color));
                }
                else if (state.equalsIgnoreCase("failed") || state.equalsIgnoreCase("undelivered")) {
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.red_color));
                }
                else if (state.equals("pending")) {
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.darker_gray));
                }

                holder.statusText.setVisibility(View.VISIBLE);
            }

            // The inflated layout may have no warning button, in which case this block is skipped.
            // When present, the button shows only for failed or undelivered states, compared
            // ignoring case.
            if (holder.warningButton != null) {
                if (TextUtils.isEmpty(state) ||
                    (!state.equalsIgnoreCase("failed") && !state.equalsIgnoreCase("undelivered"))) {
                    holder.warningButton.setVisibility(View.GONE);
                }
                else {
                    holder.warningButton.setVisibility(View.VISIBLE);
                    // The listener is set each time the button is shown, so the dialog always acts
                    // on the message currently bound to the row.
                    holder.warningButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CharSequence[] items = {"Resend", "Delete", "Cancel"};
                            AlertDialog.Builder builder;

                            builder = new AlertDialog.Builder(context);
                            builder.setTitle("This message did not send, please choose an action below.");

                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int choice) {
                                    // The context must be a ConvosActivity or this cast throws
                                    // once a choice is made. Choice 2, Cancel, only closes the
                                    // dialog.
                                    ConvosActivity activity = (ConvosActivity) context;

                                    if(choice == 0) {
                                        activity.startSendMessage(message);
                                    }
                                    else if (choice == 1) {
                                        activity.startDeleteMessage(message);
                                    }
                                }
                            });

                            builder.show();
                        }
                    });
                }
            }
        }

        return convertView;
    }

    private void saveImage(Context context, String address, Date date, Bitmap image) {
        // Without write permission the save is abandoned. Permission is requested from the
        // adapter's own context cast to an Activity with request code 3, and the user must choose
        // Save again after granting it.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                (Activity) this.context,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
            3);

            return;
        }

        Random random = new Random();
        // The name joins the address with plus signs removed, the creation time in milliseconds
        // and a random number below 10000. For example, address "+123", time 5000 and roll 42 give
        // "123-5000-42.png".
        String filename = String.format(
                Locale.US,
            "%s-%d-%d.png",
            address.replace("+", ""),
            date.getTime(),
            random.nextInt(10000)
        );

        // The path is the external storage root followed by the standard Pictures directory name.
        String filepath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES;

        //Create the directory if it doesn't exist
        File dir = new File(filepath);
        File file = new File(filepath, filename);

        if (! dir.exists()) {
            // If the folder is missing and cannot be created, the user sees a toast and nothing is
            // written.
            if (! dir.mkdirs()) {
                String message = "Unable to create directory, please contact support@vendor.example";
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                return;
            }
        }

        //Write the file
        try {
            // A file with the same name is deleted first. The random suffix makes such a clash
            // unlikely but not impossible.
            if (file.exists()) { file.delete(); }

            FileOutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so compress ignores the quality value 90.
                image.compress(Bitmap.CompressFormat.PNG, 90, out);

                out.flush();
                // sync forces the bytes to storage before the media scanner is asked to read the
                // file. The finally block closes the stream even if compress or sync throws.
                out.getFD().sync();
            } finally {
                out.close();
            }

            //Scan and display in gallery
            MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { null }, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });

            // The scan callback is empty, so this toast appears as soon as the scan is requested,
            // not when it finishes.
            Toast.makeText(context, "Saved photo to Pictures album", Toast.LENGTH_SHORT).show();
        } catch(IOException e) {
            // Write failures are logged to Crashlytics and reported to the user with a toast.
            Crashlytics.logException(e);
            e.printStackTrace();
            String message = "Unable to save image, please contact support@vendor.example";
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One instance per inflated row. The container holds the layout's own views plus the ten added
     * image views and the spinner, and warningButton may be null.
     */
    static class MessageViewHolder {
        LinearLayout messageContainer;
        TextView messageText;
        TextView dateText;
        TextView statusText;
        ImageButton warningButton;
        ImageView[] imageViews;
        ProgressBar progressBar;
    }
}
