/*
 * Reads a line-oriented text that must open with "Figure Géospace", keeping its version number and
 * three rotation angles and skipping other lines. open sets up the tokenizer and passes each
 * line's first word to executeLigne. executeLigne pulls the following tokens through suite and
 * reads up to the line end, which open then checks for.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.zip.DataFormatException;

import org.mivolin.x3d.X3DImportFilter;
import org.mivolin.x3d.X3DScene;

class FiltreG3w extends X3DImportFilter {
	/**
	 * All parse state is static, so it is shared by every instance; open resets what must not
	 * carry over from one text to the next.
	 */
	static StreamTokenizer st;
	static boolean finDuFichier=false;
	static boolean enteteGeospace=false;
	static String GeospaceVersion="";
	static String dernierMot;
	static float azimut=0,elevation=0,rotationPropre=0;

	public void open(Reader r,X3DScene scene) throws IOException,DataFormatException {
		if (r==null) return;
		// Only these two flags are reset; the version and the angles keep their last values until
		// a new text sets them.
		finDuFichier=enteteGeospace=false;
		st=new StreamTokenizer(new BufferedReader(r));
		st.resetSyntax();
		st.wordChars('!','z');
		st.wordChars(160,255); // accents
		st.whitespaceChars(0,' ');
		// These calls come after wordChars, so ',', '(', ')' and '=' override the word range and
		// arrive as single-character tokens.
		st.ordinaryChar(',');
		st.ordinaryChar('(');
		st.ordinaryChar(')');
		st.ordinaryChar('=');
		st.eolIsSignificant(true);

		while (!finDuFichier && st.nextToken()!=StreamTokenizer.TT_EOF) {
			if (st.ttype==StreamTokenizer.TT_WORD) {
				executeLigne(st.sval);
				// executeLigne must stop on the line end; any other token means the line had extra
				// text.
				if (st.ttype!=StreamTokenizer.TT_EOL && !finDuFichier) throw new DataFormatException("Il faut des retours à la ligne ou des ; entre les phrases.");
			}
		}
		r.close();
	}

	static String suite() throws IOException {return suite(1);}
	
	/**
	 * Joins n tokens, putting a space only before a word, so "a" then "=" gives "a=". At end of
	 * text it sets finDuFichier and returns what it has read so far.
	 */
	static String suite(int n) throws IOException {
		if (finDuFichier) return "";
		String t="";
		while (n>=1) {
			if (st.nextToken()==StreamTokenizer.TT_EOF) {
				finDuFichier=true;
				break;
			} else if (st.ttype==StreamTokenizer.TT_WORD) {
				if (t.length()>0) t+=" ";
				t+=st.sval;
			} else t+=(char)st.ttype;
			n--;
		}
		dernierMot=t;
		return t;
	}
	
	static void executeLigne(String com) throws IOException,DataFormatException {
		if (com.equals("Figure")) {
			if (suite().equals("Géospace")) enteteGeospace=true;
			else {
				if (dernierMot.equals("GéospaceNuméro"))
					throw new DataFormatException("Penser à mettre des espaces au début de chaque ligne.");
				else if (!enteteGeospace)
					throw new DataFormatException("Le texte doit commencer par \"Figure Géospace\".");
				else if (!(dernierMot+" "+suite(3)).equals("en fil de fer"))
					throw new DataFormatException("\""+dernierMot+"\" inconnu");
			}
			// Moves to the token after the header, which open expects to be the line end.
			st.nextToken();
			return;
		}
		
		if (!enteteGeospace) throw new DataFormatException("Le texte doit commencer par \"Figure Géospace\".");
		
		if (com.equals("Numéro")) {
			if (!suite(2).equals("de version:")) throw new DataFormatException("\""+dernierMot+"\" inconnu");
			GeospaceVersion=suite();
		} else if (com.equals("Uxyz") && suite(9).equals("par rapport à la petite dimension de la fenêtre:")) {
			suite();	//=xx
		} else if (com.equals("Rotations") && suite(3).equals("de Rxyz: verticale:")) {
			azimut=Float.valueOf(suite());	//=xx.xx
			suite();	//	east 
			elevation=Float.valueOf(suite());	//=xx.xx
			suite();	//	north 
			rotationPropre=Float.valueOf(suite());	//=xx.xx
		} else if (com.equals("Paramètres") && suite(4).equals("de position de Rxyz:")) {
			suite(3);	//=xx.xxx	devant/dessous
		} else if (suite().equals("=")) {
			suite();	//=xx.xx
		}
		// Leaves ttype at the line end for the check in open.
		while (st.ttype!=StreamTokenizer.TT_EOL && !finDuFichier) {
			suite();	//	ignorer le reste
		}
	}
}
