/*
 * Declares three calls: handle a Form2 screen, give the next host, cancel.
 */
package unnamed;

public interface FormHost {

	public void handle(Form2 screen);

	public FormHost next();

	public void cancel();
}
