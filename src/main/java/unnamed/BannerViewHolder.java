/*
 * Inflates the banner layout, keeps its views in public fields and fills them from a banner
 * message. inflateBannerView is the entry point: it finds the views, and only when the message
 * type is BANNER does it bind text and colors, size the root and image, attach the dismiss
 * listener and pick a content click listener by the message's action. The getters return those
 * fields, so they give null until inflateBannerView has run.
 */
package unnamed;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.inappmessaging.display.R;
import com.google.firebase.inappmessaging.display.internal.ResizableImageView;
import com.google.firebase.inappmessaging.display.internal.layout.FiamFrameLayout;
import com.google.firebase.inappmessaging.model.MessageType;

import java.util.Map;

public class BannerViewHolder extends MessageLayoutBase {

    public ViewGroup content;
    public View.OnClickListener dismissListener;
    public ResizableImageView image;
    public TextView body;
    public TextView title;
    public FiamFrameLayout root;

    public BannerViewHolder(
            InAppMessageSettings message,
            LayoutInflater inflater,
            MessageCallbacks callbacks) {
        super(message, inflater, callbacks);
    }

    @Override
    public boolean isBanner() {
        return true;
    }

    @Override
    public InAppMessageSettings getMessageModel() {
        return settings;
    }

    @Override
    public View getContentView() {
        return content;
    }

    @Override
    public View.OnClickListener getDismissListener() {
        return dismissListener;
    }

    @Override
    public ImageView getImageView() {
        return image;
    }

    @Override
    public ViewGroup getRootView() {
        return root;
    }

    @Override
    public ViewTreeObserver.OnGlobalLayoutListener inflateBannerView(
            Map listeners, View.OnClickListener clickListener) {
        // Inflated with no parent, so the root view found below may have no layout params;
        // applyLayoutConstraints handles that case.
        View v = inflater.inflate(R.layout.banner, null);
        root = v.findViewById(R.id.banner_root);
        content = v.findViewById(R.id.banner_content_root);
        body = v.findViewById(R.id.banner_body);
        image = v.findViewById(R.id.banner_image);
        title = v.findViewById(R.id.banner_title);

        // For any other type the views are found but left unbound, and no listeners are set.
        if (message.getMessageType().equals(MessageType.BANNER)) {
            BannerMessage bannerMessage = (BannerMessage) message;
            bindContent(bannerMessage);
            applyLayoutConstraints(settings);
            bindDismissListener(clickListener);
            // The raw map is looked up by the message's action and the value cast; a missing key
            // gives null, leaving the content with no click listener.
            setContentClickListener((View.OnClickListener) listeners.get(bannerMessage.getAction()));
        }
        // No global layout listener is returned, on either path.
        return null;
    }

    public final void setContentClickListener(View.OnClickListener clickListener) {
        content.setOnClickListener(clickListener);
    }

    public final void applyLayoutConstraints(InAppMessageSettings config) {
        // With a max dialog width of 1080 and height of 720, the width becomes 720.
        int maxWidth =
                Math.min(config.getMaxDialogWidth(), config.getMaxDialogHeight());

        final ViewGroup.LayoutParams params = root.getLayoutParams();
        // MATCH_PARENT is overwritten by maxWidth just below, so only WRAP_CONTENT for the height
        // survives from this fallback.
        ViewGroup.LayoutParams thisParams =
                (params == null)
                        ? new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        : params;

        // the width is the smaller of the two dialog limits
        thisParams.width = maxWidth;

        // The params are set back so the new width takes effect even when they were freshly
        // created.
        root.setLayoutParams(thisParams);

        image.setMaxHeight(config.getMaxImageHeight());
        image.setMaxWidth(config.getMaxImageWidth());
    }

    public final void bindContent(BannerMessage modal) {
        // With no hex color the layout's own background stays.
        if (!TextUtils.isEmpty(modal.getBackgroundHexColor())) {
            setBackgroundColorFromHex(content, modal.getBackgroundHexColor());
        }

        // Only visibility is set here; the image is hidden when there is no image data or its URL
        // is empty.
        image.setVisibility(
                (modal.getImageData() == null || TextUtils.isEmpty(modal.getImageData().getImageUrl())) ? View.GONE : View.VISIBLE);

        // Text and color are each applied only when non-empty, otherwise the layout's values
        // remain; Color.parseColor throws IllegalArgumentException on a string it cannot parse.
        if (modal.getTitle() != null) {
            if (!TextUtils.isEmpty(modal.getTitle().getText())) {
                title.setText(modal.getTitle().getText());
            }
            if (!TextUtils.isEmpty(modal.getTitle().getHexColor())) {
                title.setTextColor(Color.parseColor(modal.getTitle().getHexColor()));
            }
        }

        if (modal.getBody() != null) {
            if (!TextUtils.isEmpty(modal.getBody().getText())) {
                body.setText(modal.getBody().getText());
            }
            if (!TextUtils.isEmpty(modal.getBody().getHexColor())) {
                body.setTextColor(Color.parseColor(modal.getBody().getHexColor()));
            }
        }
    }

    /**
     * Kept in the field so getDismissListener returns the same listener the root uses.
     */
    public final void bindDismissListener(final View.OnClickListener dismissListener) {
        this.dismissListener = dismissListener;
        root.setDismissListener(dismissListener);
    }
}
