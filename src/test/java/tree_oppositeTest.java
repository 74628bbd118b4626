/*
 * Launches the tree_opposite sketch through its main in a temporary folder holding
 * data/setting.txt, then posts mouse and key events to the AWT event queue and checks what later
 * frames show. A Recorder registered as a draw hook appends one Shot per frame to the shots list:
 * the sketch's thread fills it and the test thread scans it, both under the list's lock. await
 * polls that list from a starting index, and frames and grown build on it to wait a number of
 * frames or until growth ends. Each test calls start first, and stop closes the window afterwards.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PVector;

/**
 * Starts the sketch as main does, in a temporary sketch folder, drives it with mouse and key
 * events, and reads what each frame computed. Needs a display: run under xvfb-run.
 */
public class tree_oppositeTest {

	/**
	 * The rule gives each test a fresh folder and deletes it after the test.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	tree_opposite sketch;
	/**
	 * The sketch's thread appends and the test thread reads, so every access synchronizes on the
	 * list itself.
	 */
	final List<Shot> shots = new ArrayList<Shot>();

	/** What a frame left behind, read on the sketch's own thread right after its draw(). */
	record Shot(int frame, int branches, int deepest, int candidates, int hash, int shaded, int coloured){}

	/**
	 * Must be public with a public no-argument draw, since registerDraw finds the method by name.
	 */
	public class Recorder {
		public void draw(){
			int deepest = 0, shaded = 0, coloured = 0;
			// The tree holds untyped objects, cast here to branch; on an empty tree deepest stays
			// 0.
			for(Object o : sketch.tree) deepest = Math.max(deepest, ((tree_opposite.branch)o).level);
			for(int p : sketch.g.pixels){
				// Unpacks the RGB bytes of each ARGB pixel; alpha is ignored.
				int r = p>>16&255, g = p>>8&255, b = p&255;
				int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
				// lit grey short of white: a lit fill, where lines are plain white
				if(max>40 && max<250 && max-min<=60) shaded++;
				// Example: (200,190,180) has max 200 and spread 20, so it is shaded; (200,50,50)
				// has spread 150, so it is coloured; white counts as neither. No pixel counts as
				// both.
				if(max-min>60) coloured++;
			}
			synchronized(shots){
				shots.add(new Shot(sketch.frameCount, sketch.tree.size(), deepest, sketch.candidate.size(),
						Arrays.hashCode(sketch.g.pixels), shaded, coloured));
			}
		}
	}

	void start(String... settings) throws Exception {
		// One value per line; the line order decides which setting each value sets.
		File data = folder.newFolder("data");
		Files.write(new File(data, "setting.txt").toPath(), Arrays.asList(settings));
		// Points the working directory at the temporary folder, so the data and capture paths the
		// sketch uses land there.
		System.setProperty("user.dir", folder.getRoot().getPath());
		tree_opposite.main(new String[0]);
		// main does not return the applet, so it is found among the open frames; isDisplayable
		// skips windows already disposed by earlier tests in the same JVM.
		for(Frame f : Frame.getFrames()){
			for(Component c : f.getComponents()){
				if(f.isDisplayable() && c instanceof tree_opposite) sketch = (tree_opposite)c;
			}
		}
		// Registered only after main returns, so the first frames may go unrecorded; await only
		// sees recorded ones.
		sketch.registerDraw(new Recorder());
	}

	@After
	public void stop(){
		// start may have thrown before sketch was set.
		if(sketch==null) return;
		sketch.stop();
		sketch.frame.dispose();
	}

	int seen(){
		synchronized(shots){
			return shots.size();
		}
	}

	/** Waits for a frame after the ones seen so far that meets the condition. */
	Shot await(Predicate<Shot> condition) throws InterruptedException {
		return await(seen(), condition);
	}

	Shot await(int seen, Predicate<Shot> condition) throws InterruptedException {
		// Polls every 10 ms for up to 60 s and rescans from seen each pass, so a frame recorded
		// before this call still counts if it comes after seen.
		for(long end = System.currentTimeMillis()+60000; System.currentTimeMillis()<end; Thread.sleep(10)){
			synchronized(shots){
				for(int i=seen;i<shots.size();i++){
					if(condition.test(shots.get(i))) return shots.get(i);
				}
			}
		}
		throw new AssertionError("no frame came that meets the condition");
	}

	Shot frames(int n) throws InterruptedException {
		// Example: if the next recorded frame is 40 and n is 2, this waits for frame 42 or later.
		int until = await(s -> true).frame+n;
		return await(s -> s.frame>=until);
	}

	Shot grown() throws InterruptedException {
		// Returns a frame at least one after the first frame with no candidates left.
		await(s -> s.candidates==0);
		return frames(1);
	}

	void mouse(int id, int button, int mask){
		// Every event lands at (100,100) with a click count of 1 and goes through the system
		// queue, as real input does.
		post(new MouseEvent(sketch, id, System.currentTimeMillis(), mask, 100, 100, 1, false, button));
	}

	void click(int button, int mask){
		// Only the press carries the button mask; release and click pass 0, because no button is
		// down by then.
		mouse(MouseEvent.MOUSE_PRESSED, button, mask);
		mouse(MouseEvent.MOUSE_RELEASED, button, 0);
		mouse(MouseEvent.MOUSE_CLICKED, button, 0);
	}

	void key(int id, char c){
		// No modifiers; the key code is derived from the character.
		post(new KeyEvent(sketch, id, System.currentTimeMillis(), 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
	}

	void type(char c){
		key(KeyEvent.KEY_PRESSED, c);
		key(KeyEvent.KEY_RELEASED, c);
	}

	void post(java.awt.AWTEvent e){
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
	}

	/**
	 * Index 0 sets startbranch, 1 minbranch, 2 limited and 7 dsolar2, as the first test checks.
	 */
	static final String[] DEFAULTS = {"230", "9", "7", "0.98", "0", "0", "0.05", "0.185"};

	@Test
	public void startsFullSizeWithTheSettingsItReads() throws Exception {
		// blank third line keeps limited 7; the ninth line is ignored
		start("250.5", "100.5", "", "0.98", "0", "0", "0.05", "0.2", "3");
		Shot s = grown();
		// The window is 32 pixels narrower and 64 pixels shorter than the screen.
		assertEquals(sketch.screen.width-32, sketch.width);
		assertEquals(sketch.screen.height-64, sketch.height);
		assertEquals(250.5f, sketch.startbranch, 0);
		assertEquals(100.5f, sketch.minbranch, 0);
		assertEquals(7, sketch.limited);
		assertEquals(0.2f, sketch.dsolar2, 0);
		// minbranch 100.5 ends growth at level 2: base, stem and its three children
		assertEquals(5, s.branches);
		assertEquals(2, s.deepest);
	}

	@Test
	public void rightClickRegrowsFromTheStemALevelAFrame() throws Exception {
		String[] settings = DEFAULTS.clone();
		// Limits growth to 5 levels, so the loop below checks five frames.
		settings[2] = "5";
		start(settings);
		grown();
		Object stem = sketch.tree.get(1);
		// the frames come fast: look at every one since the click
		int seen = seen();
		click(MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK);
		// Example: if the reset frame is 90, frames 91 to 95 must reach depths 1 to 5 in turn.
		Shot s = await(seen, x -> x.branches==1);
		for(int level=1;level<=5;level++){
			int frame = s.frame+1;
			s = await(seen, x -> x.frame==frame);
			assertEquals(level, s.deepest);
		}
		assertEquals(0, s.candidates);
		// Three more frames add no branches once growth is done.
		assertEquals(s.branches, frames(3).branches);
		// A different object at index 1 shows the stem was rebuilt, not reused.
		assertNotSame(stem, sketch.tree.get(1));

		for(Object o : sketch.tree.subList(1, sketch.tree.size())){
			tree_opposite.branch b = (tree_opposite.branch)o;
			assertTrue(b.l>=sketch.minbranch);
			// the two side children of a parent start at its end and lie on opposite sides of its axis
			List<PVector> sides = new ArrayList<PVector>();
			for(Object c : sketch.tree){
				tree_opposite.branch child = (tree_opposite.branch)c;
				// == compares references, so a child matches only if it holds the very same
				// object.
				if(child.s==b.e && child.f==1){
					PVector v = child.v.get();
					// Subtracts v.dot(b.v) times b.v, which leaves the part of v across the axis
					// when b.v has unit length; a negative dot product of two such parts puts them
					// on opposite sides.
					v.sub(PVector.mult(b.v, v.dot(b.v)));
					sides.add(v);
				}
			}
			// Branches at level 5, the limit, get no children, so they are skipped.
			if(b.level<5){
				assertEquals(2, sides.size());
				assertTrue(sides.get(0).dot(sides.get(1))<0);
			}
		}
	}

	@Test
	public void leftClickStopsAndRestartsTheOrbit() throws Exception {
		start(DEFAULTS);
		grown();
		click(MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
		await(s -> !sketch.cameraon);
		// The two calls run in order, one frame apart; equal pixel hashes mean nothing moved
		// between them.
		assertEquals(frames(1).hash, frames(2).hash);
		click(MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
		await(s -> sketch.cameraon);
		assertNotEquals(frames(1).hash, frames(2).hash);
	}

	@Test
	public void heldButtonShowsLinesAndHeldKeyAddsColour() throws Exception {
		start(DEFAULTS);
		Shot solid = grown();
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK);
		await(s -> sketch.mousePressed);
		Shot lines = frames(1);
		key(KeyEvent.KEY_PRESSED, 'x');
		await(s -> sketch.keyPressed);
		Shot ticks = frames(1);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 0);
		await(s -> !sketch.mousePressed);
		Shot levels = frames(1);

		// Lit fills give over 1000 shaded pixels, the line view none, and holding the key or the
		// button multiplies coloured pixels more than tenfold.
		assertTrue(solid.shaded>1000);
		assertEquals(0, lines.shaded);
		assertTrue(ticks.coloured>10*lines.coloured);
		assertTrue(levels.coloured>10*solid.coloured);
	}

	File file(String name){
		return new File(folder.getRoot(), name);
	}

	@Test
	public void keySWritesTheFrameAsDxf() throws Exception {
		start(DEFAULTS);
		grown();
		type('s');
		File dxf = file("data/tree3d.dxf");
		// Waits for the record flag to clear as well, so the file is complete before it is read.
		await(s -> dxf.exists() && !sketch.record);

		List<String> lines = Files.readAllLines(dxf.toPath());
		List<float[]> segments = new ArrayList<float[]>();
		int faces = 0;
		float[] p = null;
		// DXF comes in pairs of lines: a group code, then its value.
		for(int i=0;i+1<lines.size();i+=2){
			int code = Integer.parseInt(lines.get(i).trim());
			String value = lines.get(i+1).trim();
			if(code==0){
				// A new entity starts; only LINE gets an array, so the coordinates of other
				// entities are skipped.
				p = value.equals("LINE") ? new float[6] : null;
				if(p!=null) segments.add(p);
				if(value.equals("3DFACE")) faces++;
			}else if(p!=null && code>=10){
				// Maps codes to indices: 10, 20, 30 go to 0, 1, 2 and 11, 21, 31 go to 3, 4, 5;
				// code 8 is below 10 and is ignored.
				p[code%10*3+code/10-1] = Float.parseFloat(value);
			}
		}
		assertEquals("EOF", lines.get(lines.size()-1));
		assertTrue(faces>0);
		// the axis marks come first: each 10 long, scaled by 0.5, at right angles to each other
		PVector[] marks = new PVector[3];
		for(int i=0;i<3;i++){
			float[] l = segments.get(i);
			marks[i] = new PVector(l[3]-l[0], l[4]-l[1], l[5]-l[2]);
			assertEquals(5, marks[i].mag(), 0.01);
		}
		assertEquals(0, marks[0].dot(marks[1]), 0.01);
		assertEquals(0, marks[0].dot(marks[2]), 0.01);
		assertEquals(0, marks[1].dot(marks[2]), 0.01);
	}

	@Test
	public void keyGSavesTheScreen() throws Exception {
		start(DEFAULTS);
		grown();
		type('g');
		File capture = file("capture");
		// list() returns null until the directory exists.
		await(s -> capture.list()!=null);
		// Waits one more frame, so a second save would show in the count.
		frames(1);
		String[] saved = capture.list();
		assertEquals(1, saved.length);
		assertTrue(saved[0].matches("tree_opposite[0-9]+\\.jpg"));
		java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new File(capture, saved[0]));
		assertEquals(sketch.width, image.getWidth());
		assertEquals(sketch.height, image.getHeight());
	}

	@Test
	public void keyASavesEveryFrameUntilPressedAgain() throws Exception {
		start(DEFAULTS);
		grown();
		type('a');
		await(s -> sketch.capture);
		frames(3);
		type('a');
		await(s -> !sketch.capture);
		File capture = file("capture");
		// Listed after capture stops; three more frames must add no files.
		String[] saved = capture.list();
		frames(3);
		assertEquals(saved.length, capture.list().length);
		int[] numbers = new int[saved.length];
		for(int i=0;i<saved.length;i++){
			// Keeps only the digits, so tree_opposite123.jpg gives 123.
			numbers[i] = Integer.parseInt(saved[i].replaceAll("[^0-9]", ""));
		}
		Arrays.sort(numbers);
		assertTrue(numbers.length>=3);
		// Distinct numbers are consecutive only when max minus min equals count minus 1, e.g. 40
		// to 44 for five files.
		assertEquals(numbers.length-1, numbers[numbers.length-1]-numbers[0]);
	}

	@Test
	public void autocaptureSavesAJpgThenADxf() throws Exception {
		start(DEFAULTS);
		grown();
		// Set directly from the test thread rather than through a key.
		sketch.autocapture = true;
		File dxf = file("data/tree3d.dxf");
		await(s -> dxf.exists() && !sketch.record);
		// Exactly one capture, numbered 1, precedes the DXF.
		assertArrayEquals(new String[]{"tree_opposite1.jpg"}, file("capture").list());
	}
}
