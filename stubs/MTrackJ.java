// Stand-in for MTrackJ's window listener (the MTrackJ plugin cannot be had here): attached by
// MTrackJ_ to the image window it draws on; closing the window quits that MTrackJ_.
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class MTrackJ extends WindowAdapter {
	private final MTrackJ_ owner;

	MTrackJ(MTrackJ_ owner) { this.owner = owner; }

	public void windowClosing(WindowEvent e) { owner.quit(); }
}
