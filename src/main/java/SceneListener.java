/**
 * Marks a scene that the canvas drives and that hands its result back to it.
 */
public interface SceneListener {
}
