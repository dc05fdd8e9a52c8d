/*
 * Builds and caches an ellipse outline path for an animated drawable, driven by a size and a
 * position keyframe animation. The constructor adds both animations to the layer and listens to
 * them. Any value change, or a change in a collected trim path, calls invalidate, which clears the
 * cache flag and asks the drawable to redraw. getPath rebuilds the path only after such a clear,
 * from four cubic Bezier quarter arcs centred on the origin, then shifts it by the animated
 * position and applies the collected trim paths. Value callbacks can replace either animation's
 * values, chosen by property key.
 */
package unnamed;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.List;

public class EllipseContent implements PathContent, KeyframeAnimation.AnimationListener, KeyPathElement {
    /**
     * Cache flag for path: false makes the next getPath rebuild, and every rebuild, including the
     * hidden case, sets it back to true.
     */
    public boolean pathValid;
    public final AnimatedDrawable drawable;
    public final String name;
    public final Path path = new Path();
    public TrimPathCollector contentsCollector = new TrimPathCollector();
    public final KeyframeAnimation positionAnimation;
    public final EllipseShape model;
    public final KeyframeAnimation sizeAnimation;

    public EllipseContent(AnimatedDrawable drawable, Layer layer, EllipseShape shape) {
        this.name = shape.getName();
        this.drawable = drawable;
        this.sizeAnimation = shape.getSize().createAnimation();
        this.positionAnimation = shape.getPosition().createAnimation();
        this.model = shape;
        layer.addAnimation(this.sizeAnimation);
        layer.addAnimation(this.positionAnimation);
        this.sizeAnimation.addUpdateListener(this);
        this.positionAnimation.addUpdateListener(this);
    }

    @Override // unnamed.KeyframeAnimation.AnimationListener
    public void onValueChanged() {
        invalidate();
    }

    @Override // unnamed.Content
    public void setContents(List list, List list2) {
        // Only trim paths of type SIMULTANEOUSLY are collected and listened to; other contents,
        // and the whole second list, are ignored.
        for (int i = 0; i < list.size(); i++) {
            Content content = (Content) list.get(i);
            if (content instanceof TrimPathContent) {
                TrimPathContent trimPath = (TrimPathContent) content;
                if (trimPath.getType() == TrimPath.Type.SIMULTANEOUSLY) {
                    this.contentsCollector.addTrimPath(trimPath);
                    trimPath.addListener(this);
                }
            }
        }
    }

    public final void invalidate() {
        this.pathValid = false;
        this.drawable.invalidateSelf();
    }

    @Override // unnamed.KeyPathElement
    public void addValueCallback(Object property, PropertyValueCallback callback) {
        if (property == AnimationProperty.SIZE) {
            this.sizeAnimation.setValueCallback(callback);
        } else if (property == AnimationProperty.POSITION) {
            this.positionAnimation.setValueCallback(callback);
        }
    }

    @Override // unnamed.KeyPathElement
    public void resolveKeyPath(KeyPath keyPath, int i, List list, KeyPath currentPartialKeyPath) {
        KeyPathUtils.resolveKeyPath(keyPath, i, list, currentPartialKeyPath, this);
    }

    @Override // unnamed.Content
    public String getName() {
        return this.name;
    }

    @Override // unnamed.PathContent
    public Path getPath() {
        if (this.pathValid) {
            return this.path;
        }
        this.path.reset();
        // A hidden shape yields an empty path that is still marked valid, so it stays empty until
        // an animation change invalidates it.
        if (this.model.isHidden()) {
            this.pathValid = true;
            return this.path;
        }
        PointF pointF2 = (PointF) this.sizeAnimation.getValue();
        // Size holds full width and height, so halving gives the radii; size (100, 60) gives radii
        // 50 and 30, and control offsets of about 27.6 and 16.6.
        float f = pointF2.x / 2.0f;
        float f2 = pointF2.y / 2.0f;
        // Bezier control point distance approximating a quarter ellipse
        float f3 = f * 0.55228f;
        float f4 = 0.55228f * f2;
        this.path.reset();
        // Both branches start at (0, -ry) and pass the same four points; reversed goes through
        // (-rx, 0) first, the other through (rx, 0) first, so only the winding direction differs.
        if (this.model.isReversed()) {
            this.path.moveTo(0.0f, -f2);
            this.path.cubicTo(0.0f - f3, -f2, -f, 0.0f - f4, -f, 0.0f);
            this.path.cubicTo(-f, 0.0f + f4, 0.0f - f3, f2, 0.0f, f2);
            this.path.cubicTo(0.0f + f3, f2, f, 0.0f + f4, f, 0.0f);
            this.path.cubicTo(f, 0.0f - f4, 0.0f + f3, -f2, 0.0f, -f2);
        } else {
            this.path.moveTo(0.0f, -f2);
            this.path.cubicTo(0.0f + f3, -f2, f, 0.0f - f4, f, 0.0f);
            this.path.cubicTo(f, 0.0f + f4, 0.0f + f3, f2, 0.0f, f2);
            this.path.cubicTo(0.0f - f3, f2, -f, 0.0f + f4, -f, 0.0f);
            this.path.cubicTo(-f, 0.0f - f4, 0.0f - f3, -f2, 0.0f, -f2);
        }
        PointF pointF3 = (PointF) this.positionAnimation.getValue();
        // The offset is applied after the shape is built, so the animated position becomes the
        // ellipse's centre.
        this.path.offset(pointF3.x, pointF3.y);
        this.path.close();
        // Trim paths act last, on the closed and positioned path.
        this.contentsCollector.apply(this.path);
        this.pathValid = true;
        return this.path;
    }
}
