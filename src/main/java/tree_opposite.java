/*
 * A Processing sketch that grows a 3D tree by one generation per frame and orbits a camera around
 * it. Each frame draws every branch in tree, then turns each candidate that is at least minbranch
 * long into one main child and two side children on opposite sides, stores that candidate in tree,
 * and makes the kept children the next candidates. The three lists and maxlevel are shared with
 * the inner branch class: its constructors and child methods raise maxlevel, which sets tube
 * thickness. setup loads setting.txt first; right click restarts growth, and keys trigger DXF and
 * JPEG output.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;
import processing.dxf.RawDXF;

public class tree_opposite extends PApplet {

	String apptitle = "tree_opposite";
	//string path where the captured images are saved
	String capturepath = "capture";

	// base length of the branch from the root stem
	float basebranch = 10;
	// length of the stem from the base branch
	float startbranch = 230;
	// stop growth if branch is short than this length
	float minbranch = 9;
	int minstep = 2;
	int limited = 7;

	// branch length growth for a new branch from a parent branch.
	// scale the parent branch.
	float [] growth = {1, 0.45f, 0.9f, 1.3f, 0.6f, 0.9f, 0.95f, 0.95f, 0.95f, 0.9f, 0.9f, 0.9f, 0.9f};
	// angle of a new branch from a parent branch.
	float [] bangle = {15, 25, 35, 35, 45, 35, 35, 30, 20, 20, 30, 30, 30};

	// branch length growth rate,
	// new branch grows "subgrowth" times length from the parent branch.
	float subgrowth = 0.98f;
	/**
	 * Scales gauss() noise added to the growth factor and side angle; at zero the tree is the same
	 * on every run.
	 */
	float dgrowth = 0, dangle = 0;
	/**
	 * dsolar and dsolar2 are the fractions by which main children and the lower side child are
	 * pulled toward +z; dreduce narrows branch ends and side branches.
	 */
	float dsolar = 0.05f, dsolar2 = 0.185f, dreduce = 0.9f;
	float branch_d = 14;
	boolean cameraon = true;

	// tree data structure
	ArrayList tree, candidate, children;

	/**
	 * Highest level created so far; set3d measures thickness from it, so older branches thicken as
	 * the tree grows.
	 */
	int maxlevel = 1;
	float head = 0;
	int level = 1;
	float maxz = 180;
	boolean debug = false;

	/**
	 * Sums six differences of uniform values and divides by 6, giving a bell-shaped value in -1..1
	 * with mean 0 and standard deviation 1/6.
	 */
	public float gauss(){
		float v=0;
		for (int i=0;i<6;i++){
			v+=random(0,1)-random(0,1);
		}
		return v/6;
	}

	// advance the heading by the golden angle
	public float next_heading(float h){
		// With g about 1.618, the step is 360/(1+g), about 137.5 degrees, so headings run 0,
		// 137.5, 275 and so on without wrapping.
		float g = (1+sqrt(5))/2;
		return h+1.0f/(1+g)*360;
	}

	public void setup() {
		colorMode(HSB, 360, 100, 100);
		//. read a parameter file
		readsetting();
		size(screen.width-32, screen.height-64, P3D);

		tree = new ArrayList();
		candidate = new ArrayList();
		children = new ArrayList();
		level = 1;
		maxlevel = 1;
		// With defaults, (2*10+230)*2 = 500, so the camera orbits at radius 250.
		maxz = (basebranch*2+startbranch)*2;

		branch b = new branch(new PVector(0,0,0), new PVector(0,0,basebranch));
		tree.add(b);
		branch bc = new branch(
				new PVector(0,0,basebranch),
				new PVector(0,0,basebranch+startbranch));
		candidate.add(bc);
	}

	public void mouseClicked(){
		if (mouseButton==RIGHT){
			// Rebuilds the same starting state as setup but keeps maxz, so the camera stays as far
			// out as the tallest tree so far.
			tree = new ArrayList();
			candidate = new ArrayList();
			children = new ArrayList();
			level = 1;
			maxlevel = 1;

			branch b = new branch(new PVector(0,0,0), new PVector(0,0,basebranch));
			tree.add(b);
			branch bc = new branch(
					new PVector(0,0,basebranch),
					new PVector(0,0,basebranch+startbranch));
			candidate.add(bc);

			loop();
		}else if (mouseButton==LEFT){
			cameraon=!cameraon;
		}
	}

	public void draw(){
		background(0);
		lights();

		// Sends only this frame's geometry to data/tree3d.dxf, since record is cleared after
		// endRaw.
		if (record) {
			dxf=(RawDXF)createGraphics(width, height, "processing.dxf.RawDXF","data/tree3d.dxf");
			beginRaw(dxf);
		}

		float d = maxz/2;
		if(cameraon){
			// Orbits about the z axis at 0.01 radian per frame, looking at half height with -z as
			// the up vector.
			camera(
					d*cos(frameCount*0.01f), d*sin(frameCount*0.01f), d/2,
					0, 0, d/2,
					0, 0, -1);
		}

		scale(0.5f);
		stroke(0,100,100);
		line(10,0,0, 20,0,0);
		stroke(160,100,100);
		line(10,0,0, 10,10,0);
		stroke(240,100,100);
		line(10,0,0, 10,0,10);

		stroke(255);
		for(int i=0;i<tree.size();i++){
			branch b = (branch)tree.get(i);
			// Holding a mouse button shows the tree as lines; otherwise it is drawn as solid
			// tubes.
			if(mousePressed){
				b.draw2d();
			}else{
				b.draw3d();
			}
		}

		if (record) {
			endRaw();
			dxf=null;
			record=false;
		}
		captureimage();
		autocaptureimage();

		children = new ArrayList();
		for(int i=0;i<candidate.size();i++){
			branch b = (branch)candidate.get(i);
			if(debug)println("candidate("+i+")\t"+b.id+"\t"+b.l);
			// A candidate this short is neither grown nor stored, so it is never drawn.
			if(b.l<minbranch)continue;

			// With defaults the first candidate (length 230, level 1) gives a main child of
			// 230*0.45 = 103.5 and side children of 230*0.98*0.45 ≈ 101.4. mainChild also bends
			// b.v toward +z.
			branch bm = b.mainChild(growth[b.level]+gauss()*dgrowth);
			branch b1 = b.subChild(growth[b.level]+gauss()*dgrowth, bangle[b.level]+gauss()*dangle);
			// Turning the heading half a circle puts the second side child opposite the first.
			b.angle+=180;
			branch b2 = b.subChild(growth[b.level]+gauss()*dgrowth, bangle[b.level]+gauss()*dangle);


			// bend the lower of the two side branches upward
			PVector guide = new PVector(0,0,1);
			// The side child pointing less upward is bent up; on a tie b2 is bent.
			int ups1 = PVector.dot(b1.v, guide)<PVector.dot(b2.v, guide)? 0: 1;
			if(ups1==0){
				b1.upchild();
			}else{
				b2.upchild();
			}

			// All three children are kept only if each is longer than minbranch, and then each
			// only if its level is within limited.
			if((bm.l>minbranch && b1.l>minbranch && b2.l>minbranch)){
				if(bm.level<=limited) children.add(bm);
				if(b1.level<=limited) children.add(b1);
				if(b2.level<=limited) children.add(b2);
			}
			if(debug){
				println("--bm--");
				bm.print();
				println("--b1--");
				b1.print();
				println("--b2--");
				b2.print();
			}

			//.  -- register new growth point --
			if(debug)println("candidate add="+b1.id+"\t"+b2.id);

			// The parent enters tree after its children are made, so it is first drawn next frame.
			tree.add(b);
			println(tree.size()+ " startbranch:"+startbranch+" minbranch:"+minbranch);

			if(debug){
				println("--- store ---");
				b.print();
			}

			// maxz follows the highest endpoint, widening the orbit as the tree grows.
			if(maxz<b.e.z)maxz=b.e.z;
		}
		// Once no candidate yields children this list is empty and growth stops, while drawing
		// goes on.
		candidate = children;
	}

	int globalid=0;
	int npts = 6;

	class branch{
		int id;
		PVector s, e, v;
		float l;
		int level;
		/**
		 * f is 1 for side children, which set3d makes thinner by dreduce.
		 */
		byte f, fs, fe;
		float angle;
		/**
		 * Rings around the start and end points, npts+1 each; the last point repeats the first so
		 * the quad strip closes.
		 */
		PVector [][] vertices;

		public void print(){
			println("id =\t"+id);
			println(s+"\t"+e);
			println("v =\t"+v+"\tl =\t"+l);
			println("level =\t"+level);
			println("fs =\t"+fs+"\tfe =\t"+fe);
			println("angle =\t"+angle);
		}

		public void set3d(){
			PVector n = new PVector(0,0,1);
			v.normalize();
			// If v is straight up, crossing it with +z gives a zero vector, so +y is used to build
			// the perpendicular basis.
			if(PVector.dist(v, n)<1.0e-9f){
				n = new PVector(0,1,0);
			}
			PVector dd1 = v.cross(n);
			dd1.normalize();
			PVector dd2 = v.cross(dd1);
			dd2.normalize();

			float a = 0;
			float d;
			// Radius is (maxlevel-level)^2*branch_d*0.005; with maxlevel 7 a level-1 branch gets
			// 36*14*0.005 = 2.52, and the newest branches get the 0.1 floor.
			d = maxlevel-level;
			d *= branch_d*d*0.005f;
			d = max(d, 0.1f);
			if(f==1)d*=dreduce;
			for (int i=0;i<=npts;i++){
				float x = cos(radians(a))*d;
				float y = sin(radians(a))*d;
				PVector p = PVector.add(PVector.mult(dd1, x), PVector.mult(dd2, y));

				// The end ring is smaller by dreduce, so each tube tapers.
				x = cos(radians(a))*d*dreduce;
				y = sin(radians(a))*d*dreduce;
				PVector pe = PVector.add(PVector.mult(dd1, x), PVector.mult(dd2, y));

				vertices[0][i] = PVector.add(s,p);
				vertices[1][i] = PVector.add(e,pe);
				a+=360.0f/npts;
			}
		}

		public void draw2d(){
			stroke(0,0,100);
			line(s.x, s.y, s.z, e.x, e.y, e.z);
			if(keyPressed){
				stroke(0,50,100);
				line(s.x, s.y, s.z, s.x, s.y, s.z+10);
			}
			pushMatrix();
			translate(s.x, s.y, s.z);
			box(0.1f);
			popMatrix();
		}

		public void draw3d(){
			// Recomputed every frame because maxlevel, and so the radius, changes while the tree
			// grows.
			set3d();
			if(keyPressed){
				float h = map(level, 1, maxlevel, 0,360);
				fill(h, 50, 100);
			}else{
				if(f==1){
					fill(0, 0, 100);
				}else{
					fill(0, 0, 100);
				}

			}

			beginShape(QUAD_STRIP);
			for (int i=0;i<=npts;i++){
				vertex(vertices[0][i].x, vertices[0][i].y, vertices[0][i].z);
				vertex(vertices[1][i].x, vertices[1][i].y, vertices[1][i].z);
			}
			endShape();
			// Caps both ends; j stops before npts to skip the repeated point.
			for (int i=0;i<2;i++){
				beginShape();
				for (int j=0;j<npts;j++){
					vertex(vertices[i][j].x, vertices[i][j].y, vertices[i][j].z);
				}
				endShape(CLOSE);
			}
		}

		branch(){
			// Every constructor takes a new id and raises maxlevel to its level.
			id = ++globalid;
			s = new PVector(0,0,0);
			e = new PVector(0,0,1);
			v = PVector.sub(e,s);
			l = PVector.dist(e, s);
			v.normalize();
			level = 1;
			maxlevel = max(level, maxlevel);
			f = 0;fs = 0;fe = 1;
			angle = 0;
			vertices = new PVector[2][npts+1];
		}
		branch(PVector s, PVector e){
			id = ++globalid;
			this.s = s;
			this.e = e;
			v = PVector.sub(e,s);
			l = PVector.dist(e, s);
			v.normalize();
			level = 1;
			maxlevel = max(level, maxlevel);
			f = 0;fs = 0;fe = 1;
			angle = 0;
			vertices = new PVector[2][npts+1];
		}
		branch(PVector s, PVector e, int l){
			id = ++globalid;
			this.s = s;
			this.e = e;
			v = PVector.sub(e,s);
			this.l = PVector.dist(e, s);
			v.normalize();
			level = l;
			maxlevel = max(level, maxlevel);
			f = 0;fs = 0;fe = 1;
			angle = 0;
			vertices = new PVector[2][npts+1];
		}
		branch(PVector s, PVector v, float l){
			id = ++globalid;
			v.normalize();
			this.s = s;
			this.e = PVector.add(s, new PVector(v.x*l,v.y*l));
			this.l = l;
			level = 1;
			maxlevel = max(level, maxlevel);
			f = 0;fs = 0;fe = 1;
			angle = 0;
			vertices = new PVector[2][npts+1];
			this.set3d();
		}
		branch(PVector s, PVector v, float l, int level){
			id = ++globalid;
			v.normalize();
			this.s = s;
			this.e = PVector.add(s, new PVector(v.x*l,v.y*l));
			this.l = l;
			this.level = level;
			maxlevel = max(this.level, maxlevel);
			f = 0;fs = 0;fe = 1;
			angle = 0;
			vertices = new PVector[2][npts+1];
		}
		public branch mainChild(float growth){
			branch bchild = new branch();
			PVector n = new PVector(0,0,1);
			v.normalize();
			PVector vsolar = PVector.sub(n, v);
			vsolar.mult(dsolar);
			// Moves this branch's own direction a dsolar fraction of the way toward +z: (1,0,0)
			// with 0.05 becomes (0.95,0,0.05) before normalizing.
			v.add(vsolar);
			v.normalize();
			bchild.l = l*growth;
			// bchild.v briefly holds the scaled offset to find the end point, then is made a unit
			// vector.
			bchild.v = PVector.mult(v, bchild.l);
			// The child's start is the same vector object as the parent's end; upchild assigns a
			// new e instead of changing it.
			bchild.s = e;
			bchild.e = PVector.add(e, bchild.v);
			bchild.v.normalize();
			bchild.angle = next_heading(angle);
			bchild.level = level+1;
			maxlevel = max(bchild.level, maxlevel);
			bchild.f = 0;
			vertices = new PVector[2][npts+1];
			return bchild;
		}
		public branch subChild(float growth, float angle){
			branch bchild = new branch();
			bchild.l = l*subgrowth*growth;
			PVector n = new PVector(0,0,1);
			v.normalize();
			if(PVector.dist(v, n)<1.0e-9f){
				n = new PVector(0,1,0);
			}
			PVector dd1 = v.cross(n);
			dd1.normalize();
			PVector dd2 = v.cross(dd1);
			dd2.normalize();
			float x,y;
			x = cos(radians(this.angle));
			y = sin(radians(this.angle));
			// v1 is the sideways direction at this branch's heading; the angle parameter is the
			// tilt away from v, not the heading.
			PVector v1 = PVector.add(PVector.mult(dd1, x), PVector.mult(dd2, y));
			v1.normalize();
			PVector v2 = v.cross(v1);
			v2.normalize();

			x = cos(radians(angle))*bchild.l;
			y = sin(radians(angle))*bchild.l;
			// Tilts the child from v toward v1: at 35 degrees the direction is about 0.82 along v
			// and 0.57 sideways.
			PVector s = PVector.add(PVector.mult(v, x), PVector.mult(v1, y));
			bchild.s = e;
			bchild.e = PVector.add(e, s);
			s.normalize();
			bchild.v = s;
			bchild.angle = next_heading(this.angle);
			bchild.level = level+1;
			maxlevel = max(bchild.level, maxlevel);
			bchild.f = 1;

			vertices = new PVector[2][npts+1];
			return bchild;
		}
		public void upchild(){
			PVector n = new PVector(0,0,1);
			v.normalize();
			PVector vsolar = PVector.sub(n, v);
			vsolar.mult(dsolar2);
			v.add(vsolar);
			v.normalize();
			// Keeps the start and length, so only the end point moves.
			e = PVector.add(s, PVector.mult(v, l));
		}
	}


	boolean record=false;
	boolean capture=false;
	boolean autocapture=false;
	int interval=600;
	int counter=0;
	RawDXF dxf;

	public void keyPressed(){
		// s records a DXF next frame, a toggles saving every frame, g saves one JPEG.
		if(key=='s') record=true;
		if(key=='a') capture=!capture;
		if(key=='g'){
			saveimage(
					capturepath+"/"+apptitle+frameCount+".jpg");
		}
		if(key=='t'){
		}
	}
	public void autocaptureimage(){

		if(autocapture){
			// counter++ yields its old value, so saving happens on calls 1, 601 and so on, with
			// files named 1, 601.
			if(counter++%interval==0){
				record=true;
				saveimage(
						capturepath+"/"+apptitle+counter+".jpg");
			}
		}
	}
	public void captureimage(){
		if(capture){
			saveimage(
					capturepath+"/"+apptitle+frameCount+".jpg");
		}
	}
	public void saveimage(String output){
		PImage img = createImage(width, height, RGB);
		// Copies the screen pixel by pixel into a new image that is saved under the given path.
		for(int x = 0; x < width; x++){
			for(int y = 0; y<height; y++){
				int p = get(x,y);
				img.set(x,y,p);
			}
		}
		img.save(output);
	}
	public void readsetting(){
		String[] setting = loadStrings("setting.txt");
		println("setting text "+setting.length+" lines");

		for(int i=0;i<setting.length;i++){
			// Line i of setting.txt sets the i-th parameter from its first token split on commas,
			// spaces or tabs; blank lines keep defaults and lines past the eighth are ignored.
			String[] str = splitTokens(setting[i], ", \t");
			if(i==0){
				if(str.length>0) startbranch = parseFloat(str[0]);
			}else if(i==1){
				if(str.length>0) minbranch = parseFloat(str[0]);
			}else if(i==2){
				if(str.length>0) limited = parseInt(str[0]);
			}else if(i==3){
				if(str.length>0) subgrowth = parseFloat(str[0]);
			}else if(i==4){
				if(str.length>0) dgrowth = parseFloat(str[0]);
			}else if(i==5){
				if(str.length>0) dangle = parseFloat(str[0]);
			}else if(i==6){
				if(str.length>0) dsolar = parseFloat(str[0]);
			}else if(i==7){
				if(str.length>0) dsolar2 = parseFloat(str[0]);
			}
		}

		println("startbranch "+startbranch);
		println("minbranch "+minbranch);
		println("subgrowth "+subgrowth);
		println("dgrowth "+dgrowth);
		println("dangle "+dangle);
		println("dsolar "+dsolar);
		println("dsolar2 "+dsolar2);
	}

	static public void main(String args[]) {
		// Starts the sketch in present mode with a gray surround.
		PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--stop-color=#cccccc", "tree_opposite" });
	}
}
