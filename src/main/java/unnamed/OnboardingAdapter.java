/*
 * Supplies the onboarding pager's pages. Each page's title and text are taken by position from two
 * string arrays. The buttons only forward to the OnboardingListener given at construction, which
 * decides how to move on. The last page is recognised by its position alone.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordador.cuadernoprofesor.R;

/**
 * The onboarding pages: a title and a text each, with Skip and Next; the last page has Get
 * started instead of Next.
 */
public class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.PageHolder> {
    private final OnboardingListener listener;

    public OnboardingAdapter(OnboardingListener listener) {
        this.listener = listener;
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView text;
        final Button skip;
        final Button next;

        PageHolder(View view) {
            super(view);
            title = view.findViewById(R.id.onboarding_title);
            text = view.findViewById(R.id.onboarding_text);
            skip = view.findViewById(R.id.onboarding_skip);
            next = view.findViewById(R.id.onboarding_next);
        }
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.onboarding_page, parent, false));
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        // Both arrays are indexed by position, so each must hold at least getItemCount() entries
        // or binding throws ArrayIndexOutOfBoundsException.
        holder.title.setText(holder.itemView.getResources().getStringArray(R.array.onboarding_titles)[position]);
        holder.text.setText(holder.itemView.getResources().getStringArray(R.array.onboarding_texts)[position]);
        boolean last = position == getItemCount() - 1;
        // INVISIBLE hides Skip but keeps the space it takes in the layout.
        holder.skip.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        // Listeners are set again on every bind because holders are reused across positions. last
        // is captured per bind: with 3 pages, position 2 shows Get started and its button calls
        // onGetStartedClicked, while positions 0 and 1 call nextPage.
        holder.skip.setOnClickListener(v -> listener.onSkipClicked());
        holder.next.setText(last ? R.string.onboarding_get_started : R.string.onboarding_next);
        holder.next.setOnClickListener(v -> {
            if (last) {
                listener.onGetStartedClicked();
            } else {
                listener.nextPage();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The page count is fixed; it decides which position counts as last.
        return 3;
    }
}
