/*
 * Stand-in for Processing's DXF library, which no registry serves here.
 * A raw recorder for beginRaw()/endRaw(): it takes the 3D lines and triangles that the P3D
 * renderer hands it and writes them to its path as a plain ASCII DXF, an ENTITIES section of
 * LINE and 3DFACE entities, then EOF.
 */
package processing.dxf;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import processing.core.PGraphics;

public class RawDXF extends PGraphics {

	PrintWriter writer;
	float[][] points = new float[3][];
	int count;

	public boolean is3D(){
		return true;
	}

	public void beginDraw(){
		try{
			writer = new PrintWriter(new FileWriter(path));
		}catch(IOException e){
			throw new RuntimeException(e);
		}
		writer.println("0\nSECTION\n2\nENTITIES");
	}

	public void endDraw(){
		writer.println("0\nENDSEC\n0\nEOF");
		writer.close();
	}

	public void beginShape(int kind){
		shape = kind;
		count = 0;
	}

	public void vertex(float x, float y, float z){
		points[count++] = new float[]{x, y, z};
		if(shape==LINES && count==2){
			entity("LINE", 2);
		}else if(shape==TRIANGLES && count==3){
			entity("3DFACE", 4);
		}
	}

	// A 3DFACE has four corners: a triangle repeats its last one.
	void entity(String type, int corners){
		writer.println("0\n"+type+"\n8\n0");
		for(int i=0;i<corners;i++){
			float[] p = points[Math.min(i, count-1)];
			writer.println((10+i)+"\n"+p[0]+"\n"+(20+i)+"\n"+p[1]+"\n"+(30+i)+"\n"+p[2]);
		}
		count = 0;
	}
}
