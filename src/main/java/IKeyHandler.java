/**
 * Marks a class that takes the device's key events.
 */
public interface IKeyHandler {
}
