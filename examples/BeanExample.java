import java.awt.Frame;
import java.io.File;

import com.melrolin.v251.ImBean;

/**
 * Puts an ImBean into a Frame, loads the movie given on the command line, steps through its
 * frames and prints what the getters return.
 */
public class BeanExample {
	public static void main(String [] args) throws Exception {
		ImBean bean = new ImBean();
		Frame frame = new Frame("BeanExample");
		frame.add(bean);
		frame.setSize(320, 240);
		frame.setVisible(true); // the bean draws into an image it can only make once shown
		// setMovie takes a "file:" URL as given. Any other name is resolved against
		// getDocumentBase(), which needs an AppletStub (bean.setStub); a file: URL needs none.
		bean.setMovie(new File(args[0]).toURI().toURL().toString());
		if (bean.getMovieFrame() == 0) {
			System.out.println("Cannot open " + bean.getMovie());
			System.exit(1);
		}
		frame.pack(); // the bean's preferred size is the movie's stage
		System.out.println("movie " + bean.getMovie() + ", version " + bean.getMovieVersion()
			+ ", size " + bean.getPreferredSize().width + "x" + bean.getPreferredSize().height);
		for (int n = 0; n < 100; n++) {
			System.out.println("frame " + bean.getMovieFrame());
			for (int sprite = 1; sprite < 10; sprite++) {
				bean.setSprite(sprite);
				int member = bean.getSpriteMemberNum();
				if (member != 0) {
					bean.setMember(member);
					System.out.println("  sprite " + sprite + " at " + bean.getSpriteLocH() + "," + bean.getSpriteLocV()
						+ ": member " + member + " \"" + bean.getMemberName() + "\" " + bean.getMemberWidth() + "x"
						+ bean.getMemberHeight() + (bean.getMemberText().length() > 0 ? " text \"" + bean.getMemberText() + "\"" : "")
						+ (bean.getSpriteButton() != null ? " link " + bean.getSpriteButton() : ""));
				}
			}
			int last = bean.getMovieFrame();
			int millis = bean.step(); // waits out the shown frame's length, then shows the next
			if (bean.getMovieFrame() == last) {
				break;
			}
			System.out.println("  stepped, next frame lasts " + millis + " ms");
		}
		frame.dispose();
		System.exit(0);
	}
}
