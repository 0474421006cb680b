/**
 * Input options handed from the canvas to each scene it creates.
 */
public final class InputState {
}
