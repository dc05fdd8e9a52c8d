/*
 * Float property that stores one alpha for a view group in a view tag and applies it to each of
 * the group's current children. Reading it back uses the stored tag and not the children's own
 * alpha.
 */
package unnamed;

import android.util.Property;
import android.view.ViewGroup;

import com.google.android.material.R;

public class ChildrenAlphaProperty extends Property {

    public static final Property CHILDREN_ALPHA;

    public ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }


    static {
        // One shared instance under the name childrenAlpha, exposed through CHILDREN_ALPHA.
        ChildrenAlphaProperty p = new ChildrenAlphaProperty("childrenAlpha");
        CHILDREN_ALPHA = (Property)p;
    }

    // The alpha is kept as a view tag; an untagged group counts as fully opaque.
    public Float a(ViewGroup viewGroup) {
        Float alpha = (Float)viewGroup.getTag(R.id.mtrl_internal_children_alpha_tag);
      return alpha != null ? alpha : (Float)Float.valueOf(1.0F);
   }

    public void b(ViewGroup viewGroup, Float alpha) {
        // A null alpha throws here, before the tag or any child changes.
        float value = alpha.floatValue();
        // The tag is written first, so a later get returns this value even for a group with no
        // children. Children added after this call keep their own alpha.
        viewGroup.setTag(R.id.mtrl_internal_children_alpha_tag, Float.valueOf(value));
        int childCount = viewGroup.getChildCount();

        for (int i = 0; i < childCount; ++i) {
            viewGroup.getChildAt(i).setAlpha(value);
       }
    }

    /**
     * get and set cast to ViewGroup and Float, so other argument types throw ClassCastException.
     */
    @Override
    public Object get(Object viewGroup) {
        return this.a((ViewGroup)viewGroup);
     }

    @Override
    public void set(Object viewGroup, Object value) {
        Float alpha = (Float)value;
        this.b((ViewGroup)viewGroup, alpha);
    }
}
