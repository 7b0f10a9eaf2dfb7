package unnamed;

/**
 * Base of the menu screens and prompts that MainCanvas drives. MainCanvas holds each screen in a
 * field of its own class and calls that class's members, so the base declares none.
 */
public abstract class BaseScreen {
}
