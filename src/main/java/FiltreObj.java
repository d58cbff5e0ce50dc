import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

import org.mivolin.x3d.Connexion;
import org.mivolin.x3d.Face;
import org.mivolin.x3d.X3DImportFilter;
import org.mivolin.x3d.X3DScene;

class FiltreObj extends X3DImportFilter {

	public void open(Reader r,X3DScene scene) throws IOException,DataFormatException {
		if (r==null) return;
		// Default syntax parses numbers, so coordinates and indices arrive as TT_NUMBER.
		StreamTokenizer st=new StreamTokenizer(new BufferedReader(r));
		st.eolIsSignificant(true);
		st.slashSlashComments(false);
		st.slashStarComments(false);
		// '/' must be ordinary so that "3/5/7" yields 3, '/', 5, '/', 7.
		st.ordinaryChar('/');
		st.commentChar('#');
		// '+' joins a word, so that the exponent "e+1" arrives whole, as "e-1" does.
		st.wordChars('+','+');
                // Obj sauve parfois x=1.23e+1 alors que Java accepte x=1.23E1
		float v[]=new float[4];	//	variable a (x,y,z,w) pour les coordonnees d'un vertex
		// An exponent split from its mantissa, as 1.23 then "e-1", scales the previous coordinate,
		// so 1.23 becomes 0.123. i steps back and then forward, so the count is unchanged.
		Pattern pattE=Pattern.compile("^[Ee]([+-]\\d+)$");
		Matcher mE;
		
		vertice:while (true) {
			switch (st.nextToken()) {
			case StreamTokenizer.TT_WORD:	//	3 coordonnees x y z, voire 1 w
				boolean face="f".equals(st.sval) || "fo".equals(st.sval);
				if ("v".equals(st.sval)) {	//	charger un vertex
					int i=0;
					// w defaults to 1 when only x y z are given.
					v[3]=1;
					while (true) {
						// A backslash continues the vertex on the next line.
						if (st.nextToken()=='\\') {	//	ignorer le reste de la ligne
							while (st.nextToken()!=StreamTokenizer.TT_EOL && st.ttype!=StreamTokenizer.TT_EOF);
							st.nextToken();
						}	//	saisir le prochain, ou accoler le prochain tiret au precedent
						if (st.ttype==StreamTokenizer.TT_NUMBER) {	//	une coordonnee de plus
							// A vertex takes at most four coordinates.
							if (i>=4) throw new DataFormatException(st.toString());
							v[i]=(float)st.nval;
						} else if (st.ttype==StreamTokenizer.TT_EOL || st.ttype==StreamTokenizer.TT_EOF) {
							scene.addVertex(v[0],v[1],v[2],v[3]);
							continue vertice;
						} else if (i<4) {
							mE=pattE.matcher(st.sval);
							if (i>0 && mE.find()) v[--i]*=Math.pow(10,Integer.parseInt(mE.group(1)));
							else throw new DataFormatException(st.toString());
						}
						i++;
					}
				} else if (face || "l".equals(st.sval)) {	//	vertex a lier par une ligne ou une face
					if (face) scene.face.add(new Face(scene.face.size()));
					Connexion connexion;
					int iVertice=0,iVerticePrecedent=0,s=0,iNombre=1;
					faceLectureDansLigne:while (true) {
						switch (st.nextToken()) {
						case StreamTokenizer.TT_NUMBER:	//	V ou V/T ou V/T/N ou V//N
							// A number right after a number starts a new vertex group and resets
							// the slash count. Only its first number, with s==0, is a vertex
							// index, so "3/5/7 4//8" keeps 3 and 4.
							if (iNombre!=0) s=0;
							iNombre=1;
							int iVert=(int)st.nval;	//	trouver l'indice du vertex
							if (s!=0) continue;	//	ou ignorer les normales et textures
							// Negative indices count back from the last vertex: -1 with 10
							// vertices gives 10.
							if (iVert<0) iVert+=scene.nvert+1;	//	relatif
							// Indices are 1-based and may only name vertices already read.
							if (iVert==0 || iVert>scene.nvert) throw new DataFormatException(st.toString());
							if (face) scene.face.get(scene.face.size()-1).attachVertex(iVert-1);
							if (iVerticePrecedent!=0) {
								connexion=scene.addLine(iVerticePrecedent-1,iVert-1);	//	creer lignes reliant les vertex
								if (face) connexion.attachToFace(scene.face.size()-1);
							}
							if (iVertice==0) iVertice=iVert;
							iVerticePrecedent=iVert;
							break;
						case '/':	//	compter les slashes
							iNombre=0;
							s++;
							if (s>2) throw new DataFormatException(st.toString());
							break;
						case '\\':	//	ligne suivante, ignorer ce qui suit
							while (st.nextToken()!=StreamTokenizer.TT_EOL && st.ttype!=StreamTokenizer.TT_EOF);
							break;
						default:
							break faceLectureDansLigne;
						}
					}
					// Closes the polygon from the last vertex back to the first.
					if (iVertice!=0 && face) {
						connexion=scene.addLine(iVertice-1,iVerticePrecedent-1);	//	relier au premier noeud la derniere face cree
						connexion.attachToFace(scene.face.size()-1);
					}
				} else while (true) {	//	ignorer le reste de la ligne
					if (st.nextToken()==StreamTokenizer.TT_EOL || st.ttype==StreamTokenizer.TT_EOF) break;
				}
				break;
			case StreamTokenizer.TT_EOF:	//	fin du fichier
				r.close();
				return;
			default:	//	ligne vide
			}
		}
	}
}
