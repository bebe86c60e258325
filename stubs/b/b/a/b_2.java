// Plain stand-in for the LED controller of boards whose model starts with "A133" (a device that
// can't be had here): it keeps the last colour and whether it runs, nothing more.
package b.b.a;

public class b_2 {

    public boolean running = true;

    public int color;

    // Switches the controller off.
    public void a() {
        running = false;
    }

    // Switches the controller on.
    public void b() {
        running = true;
    }

    // Sets the colour, as ARGB.
    public void c(int argb) {
        color = argb;
    }
}
