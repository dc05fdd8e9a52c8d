/*
 * Interpolates a width/height pair between a keyframe's start and end values. An attached value
 * evaluator is asked first, and its non-null result is used as is. Otherwise one shared Size2D is
 * filled and returned, so every call hands back the same instance and overwrites its contents.
 */
package unnamed;

import java.util.List;

public class VectorKeyframeAnimation extends BaseKeyframeAnimation<Size2D, Size2D> {
  /**
   * Reused on every call so that no new Size2D is allocated per frame. Callers must copy it if
   * they need to keep a value.
   */
  private final Size2D reusedValue = new Size2D();

  public VectorKeyframeAnimation(List<Keyframe<Size2D>> keyframes) {
    super(keyframes);
  }

  @Override
  public Size2D getValue(Keyframe<Size2D> keyframe, float keyframeProgress) {
    if (keyframe.startValue == null || keyframe.endValue == null) {
      throw new IllegalStateException("Missing values for keyframe.");
    }
    Size2D startValue = keyframe.startValue;
    Size2D endValue = keyframe.endValue;

    if (valueEvaluator != null) {
      Size2D value = valueEvaluator.evaluate(keyframe.startFrame, keyframe.endFrame,
          startValue, endValue, keyframeProgress, getCurrentKeyframeProgress(),
              getLinearCurrentKeyframeProgress());
      // A null result from the evaluator falls through to the built-in interpolation.
      if (value != null) {
        return value;
      }
    }

    // Width and height are each interpolated separately with the same keyframe progress.
    reusedValue.set(MathUtils.lerp(startValue.getWidth(),
        endValue.getWidth(), keyframeProgress),
        MathUtils.lerp(startValue.getHeight(), endValue.getHeight(), keyframeProgress));
    return reusedValue;
  }
}
