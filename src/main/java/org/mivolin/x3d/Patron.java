package org.mivolin.x3d;

import java.util.Collections;
import java.util.Stack;

// Patron (developpement a plat) d'un X3DScene : chaque face est rattachee
// a une face parente par une arete de jonction et peut etre depliee autour d'elle.
public class Patron extends X3DScene {

	public static final int
		EN_ETOILE=1,
		EN_LIGNE=2;


	X3DScene source;

	//coefficient d'ouverture (0 : ferme, 1 : a plat)
	double coeffOuverture;

	//compteur des faces creees, sert d'ordre de pliage
	int numeroDeFace;
    
	//coordonnees 2d de chaque sommet dans le repere (jonction, directrice) de sa face
	float vert2D[];

	String debug;

	// face du patron : copie d'une face source, rattachee a sa face parente
	class FacePatron extends Face {
		FacePatron parentNode;
		int ordrePliage;

		double angleAvecParent;
		int jonction1, jonction2;
		double carreLongueurJonction;
		double longueurDirectrice;

		Face faceSource;

		FacePatron( Face faceSource, FacePatron parentNode, Face faceOrigine,
					int v_pointeur1, int v_pointeur2 ) {
			super(faceSource.initialPosition);

			int v1,v2;
			int ptrA, ptrB;

			// Faces are appended to face in creation order, so until ouvre sorts the list
			// ordrePliage equals the face's index, and numeroDeFace-1 below is this face's number.
			ordrePliage = numeroDeFace++;

			this.faceSource = faceSource;
			R = faceSource.R;
			G = faceSource.G;
			B = faceSource.B;
			alpha = faceSource.alpha;
            
			this.parentNode = parentNode;

			//arete de jonction avec la face parente (absente pour la premiere face)
			if (v_pointeur1>=0) {
				// v_pointeur1 and v_pointeur2 are positions in the parent's source face. The
				// parent copied that face's vertices in the same order, so the same positions give
				// its patron vertices.
				v1 = faceOrigine.vertex.get(v_pointeur1).intValue();
				v2 = faceOrigine.vertex.get(v_pointeur2).intValue();

				ptrA = parentNode.vertex.get(v_pointeur1).intValue();
				ptrB = parentNode.vertex.get(v_pointeur2).intValue();

				jonction1 = ptrA;
				jonction2 = ptrB;
			} else {
				v1 = -1;
				v2 = -1;
				jonction1 = -1;
				jonction2 = -1;
			}
   
			// Junction vertices are shared with the parent, so they follow it. Every other vertex
			// gets a fresh copy owned by this face alone, so it can be moved when the face
			// unfolds.
			for (int i_c=0; i_c < faceSource.nbVertices; i_c++) {
				int ps = faceSource.vertex.get(i_c).intValue();
				if (ps==v1) {
					attachVertex(jonction1);
				} else if (ps==v2) {
					attachVertex(jonction2);
				} else {
					//les sommets mobiles ne sont plus communs entre les faces (obligatoirement, changent de place)                    

					int posx = ps*3;
					Point3D p = source.points.get(ps).clone();
					p.weight = 1f;
					addVertex(
						p,
						source.vert[posx],
						source.vert[posx+1],
						source.vert[posx+2] );
					attachVertex(nvert-1);
				}
			}

			//aretes de la face
			int j =vertex.get(0).intValue();
			for (int n=1; n <= nbVertices; n++) {
				int i = vertex.get(n%nbVertices).intValue();
				addLine(j,i).attachToFace(numeroDeFace-1);
				j=i;
			}

			//*****calcula rotation da face de patron em relacao ao No pai

			//pas d'angle pour la premiere face
			if (numeroDeFace==1) return;


			int ix1 = jonction1*3;
			int ix2 = jonction2*3;

			//recherche de la directrice de l'angle de pliage
			Vector3D arete = new Vector3D( vert[ix2]-vert[ix1], vert[ix2+1]-vert[ix1+1], vert[ix2+2]-vert[ix1+2] );
			carreLongueurJonction = arete.dotProduct(arete);

			Vector3D vp = parentNode.directrice(arete,carreLongueurJonction,jonction1,jonction2);  //vecteur de pliage
			longueurDirectrice = vp.norm();
			Vector3D vf = directrice(arete,carreLongueurJonction,jonction1,jonction2);  //vecteur de pliage
                  
			// acos only gives 0 to pi. The sign comes from which side vf lies on, measured against
			// arete x vp.
			angleAvecParent = Vector3D.angle(vp,vf);
            
			if (vf.dotProduct(Vector3D.crossProduct(arete,vp)) < 0) {
				//si n'est pas dans le meme sens
				angleAvecParent = -angleAvecParent;
			}

		}


		// axe dans le plan de la face, orthogonal a la jonction U (origine : sommet v1)
		Vector3D directrice( Vector3D U, double carreLongueurU, int v1, int v2  ) {
			// Sums the offsets from v1 of every non-junction vertex, then removes the part along
			// U. carreLongueurU must be non-zero. A face with only the two junction vertices
			// yields a zero vector.
			int i, j;
			double s, t;

			Vector3D vers = new Vector3D(0,0,0);

			i = v1*3;
			s = vert[i++];
			t = vert[i++];
			double u = vert[i];

			for ( Integer P : vertex  ) {
				if ( P.intValue()!= v1 && P.intValue()!= v2 ) {
					j = P*3;
					vers.add(vert[j++]-s,vert[j++]-t,vert[j]-u);
				}
			}

			return vers.orthogonalize(U, carreLongueurU);

		}

	}


	public Patron(X3DScene source) throws Exception {
		this(source,EN_ETOILE);
	}

	public Patron(X3DScene source,int forme) throws Exception {

		this.source = source;
		vertexNames = source.vertexNames;
		maxVerticesPerFace = source.maxVerticesPerFace;

		coeffOuverture = 0;

		numeroDeFace = 0;

		switch(forme) {
			case EN_ETOILE: ajouteFacesEnEtoile(); break;
			case EN_LIGNE: ajouteFacesEnLigne(); break;
			default: ajouteFacesEnEtoile();
		}

		// Sized only after all faces exist. Vertex l uses vert2D[2l] and vert2D[2l+1].
		vert2D = new float[nvert*2];
		convertitCoordonnees();
		findBS();

	}//new Patron()


	//deploiement en etoile : parcours en largeur des faces adjacentes
	void ajouteFacesEnEtoile(){
		Face unaFace;
		// 0 means not reached yet. The root is marked -1, and other faces get passagem, which is
		// at least 1.
		int achados[] = new int[source.face.size()];
    
		int desenfileirado,passagem,jusqu,de;

		unaFace = source.face.get(0);
    
		FacePatron face_pat = new FacePatron(unaFace,null,null,-1,-1);
    
		de = 0;  jusqu = 1;   passagem = 0;
    
		achados[0] = -1;
		face.add(face_pat);
    
		// Each pass expands the faces in [de, jusqu), the previous level. The loop stops when a
		// level adds no face.
		while( jusqu>de ) {
			for ( int ja=de; ja < jusqu; ja++ ) {
     
				desenfileirado = ja;
         
				face_pat = (FacePatron)face.get(desenfileirado);
				passagem++;
         
				unaFace = face_pat.faceSource;
     
				int j = unaFace.vertex.get(0).intValue();
				for ( int i=1; i <= unaFace.nbVertices; i++ ) {
					int n = unaFace.vertex.get(i%unaFace.nbVertices).intValue();
           
					// Every edge of every face must have an entry in source.connexion.
					Connexion conn = source.connexion.get(Connexion.cle(j,n));
           
					int numFace;
           
					numFace = conn.faceAdjacente(unaFace.initialPosition);
           
					// Values of 0 or below are skipped, so face 0, the root, is never added twice.
					if (numFace>0) {
             
						Face outraFace;
						outraFace = source.face.get(numFace);
           
						int  rencontrer;
						rencontrer = achados[numFace];//face numFace encontrada antes ou não
           
						if (rencontrer==0) {
                        
							face_pat = new FacePatron(outraFace,
								(FacePatron)face.get(desenfileirado),unaFace,i-1,i%unaFace.nbVertices);
                        
							achados[numFace] = passagem;
							face.add(face_pat);
                        
						}
					}                  
					j = n;
				}//for i
			}
			de = jusqu;
			if (face.size()>jusqu) jusqu = face.size();      
		}//while

	}//ajouteFacesEnEtoile


	//deploiement en ligne : chaque nouvelle face est suivie avant de revenir en arriere
	void ajouteFacesEnLigne(){
		Face unaFace;
		int achados[] = new int[source.face.size()];

		// Holds indices in face and gives depth-first order. A popped face is scanned again for
		// neighbours not yet reached.
		Stack<Integer> pile = new Stack<>();

		int passagem ,j, n, i, enfileirar;

		boolean bParou;
		FacePatron face_pat;

		unaFace = source.face.get(0);
    
		face_pat = new FacePatron(unaFace,null,null,-1,-1);
    
		achados[0] = -1;
		passagem= 0;
		pile.push(passagem);
		face.add(face_pat);
    
		while(!pile.empty() ) {
			enfileirar =  pile.pop();
			bParou=true;
			while(bParou) {
             
				bParou=false;
				face_pat = (FacePatron)face.get(enfileirar);

				unaFace = face_pat.faceSource;
         
				j = unaFace.vertex.get(0).intValue();
         
				for ( i=1;i <= unaFace.nbVertices;i++ ) {
					n = unaFace.vertex.get(i%unaFace.nbVertices).intValue();
								
					Connexion conn = source.connexion.get(Connexion.cle(j,n));

					int numFace;
					numFace = conn.faceAdjacente(unaFace.initialPosition);
					if (numFace > 0) {
						Face outraFace;
						outraFace = source.face.get(numFace);
						int  rencontrer;

						rencontrer = achados[numFace];

						if (rencontrer==0) { //(n'existe pas)
							// Before construction, numeroDeFace is the index the new face will get
							// in face.
							passagem= numeroDeFace;  
							pile.push(passagem);
							face_pat = new FacePatron(outraFace,
								(FacePatron)face.get(enfileirar),
								unaFace,
								i-1,i%unaFace.nbVertices);
							achados[numFace] = passagem;                    
							face.add(face_pat);
							bParou=true;
							break;
						}
					}
					j = n;
				}//for i
     
				// Continue from the face just added instead of scanning the rest of this one.
				if (bParou) enfileirar=numeroDeFace-1;

			}//while bParou
     
		}//while pile

	}//ajouteFacesEnLigne


	//coordonnees 2d de chaque sommet mobile dans le repere (J1J2, directrice) de sa face
	void convertitCoordonnees(){
		int i, j;

		Vector3D u2, v2;

		Vector3D vector;

		Vector3D v3 = new Vector3D(0,0,0); //point 3d

		FacePatron face_pat;


		// Index 0 is the root, which has no junction.
		for ( i = 1; i < face.size(); i++ ) {
			face_pat = (FacePatron)face.get(i);
         
			j = face_pat.jonction1*3;
			int j2 = face_pat.jonction2*3;
           
			// axe J1J2
			u2 = new Vector3D(vert[j2]-vert[j],vert[j2+1]-vert[j+1],vert[j2+2]-vert[j+2]); //vector 3d
           
			vector = face_pat.directrice(u2,face_pat.carreLongueurJonction,face_pat.jonction1,face_pat.jonction2);
			v2 = vector.normalize();  //axe V2
           
         
			u2.normalize();
         
			for ( Integer P2 : face_pat.vertex  ) {
				if ( P2 != face_pat.jonction1 && P2!= face_pat.jonction2 ) {
					int l=P2;
					int k = l + l;
					k = k+l; //3*l
					v3.x = vert[k]-vert[j]; 
					v3.y = vert[k+1]-vert[j+1]; 
					v3.z = vert[k+2]-vert[j+2];
               
					// These are coordinates relative to J1 along unit J1J2 and unit directrice,
					// and k-l is 2l. They must be taken before ouvre moves any vertex, because
					// ouvreFace rebuilds positions from them.
					vert2D[k-l] = (float)v3.dotProduct(u2);            //J1V1
					vert2D[k-l+1] = (float)v3.dotProduct(v2); //J1V2
				}
			}
		}//for i
   
    
	}//convertitCoordonnees


	//ouvre le patron : coeffOuverture de 0 (ferme) a 1 (a plat)
	public void ouvre(double coeffOuverture){

		this.coeffOuverture = coeffOuverture; 
		int i;

		for ( i=0; i < face.size();i++) {
			FacePatron F = (FacePatron)face.get(i);
			// Earlier faces get a larger zMoyen. ouvreFace reads the parent's current vertices, so
			// the sorted order must place each parent before its children.
			F.zMoyen = face.size() - F.ordrePliage;
		}

		Collections.sort(face);


		// Index 0 is skipped and never moves.
		for (i=1; i < face.size();i++)  {
			ouvreFace(i);
		}//for

	}//ouvre


	//replace les sommets mobiles de la face i selon l'angle d'ouverture
	void ouvreFace(int i){

		FacePatron F = (FacePatron)face.get(i);
  		  	
		double th; 

		// th runs from angleAvecParent at coeff 0 to plus or minus pi at coeff 1. For example,
		// pi/2 with coeff 0.5 gives 3pi/4, and -pi/2 gives -3pi/4.
		if ( F.angleAvecParent >= 0 ) {
			th = F.angleAvecParent + coeffOuverture*(Math.PI -  F.angleAvecParent);
        
		} else {
			th = F.angleAvecParent - coeffOuverture*(Math.PI + F.angleAvecParent);
		}

		double  cos_th,sin_th,s2,t2, u2;
		int k,l,ij,jr;
		
		cos_th = Math.cos(th);
		sin_th = Math.sin(th);
		double	coordX, coordY;        
		
		ij = F.jonction1*3;
		jr= F.jonction2*3;
		Vector3D a = new Vector3D(vert[jr]-vert[ij], vert[jr+1]-vert[ij+1], vert[jr+2]-vert[ij+2]);

		Vector3D v = F.parentNode.directrice(a,F.carreLongueurJonction,F.jonction1,F.jonction2);
		// Dividing by the length stored at construction gives a unit vector, since unfolding moves
		// the parent rigidly.
		v.div(F.longueurDirectrice);
		Vector3D w = Vector3D.crossProduct(a,v);
		w.normalize();

		Vector3D uvRot;
		Vector3D uv;
		
		// mult scales v in place, so after this v no longer holds the unit directrice.
		uv =  v.mult(cos_th);
		uvRot = Vector3D.add(uv,w.mult(sin_th));
		a.normalize();


		for( Integer P1 : F.vertex  ) {

			if ( P1!=F.jonction1 && P1!=F.jonction2 ){
				l=P1.intValue();
					
				int coorX = 2*l;
                    
				k = l + l;
				k = k+l; //3*l
				
				coordX = vert2D[coorX];
				coordY = vert2D[coorX+1];
            
				// The new position is J1 + x times unit J1J2 + y times the rotated axis, with x
				// and y read from vert2D.
				Vector3D P = Vector3D.add(a.scalarProduct(coordX),uvRot.scalarProduct(coordY));
            
				s2 = P.x; t2 = P.y; u2 = P.z;
				

				//rotation
				vert[k]   = (float)s2 + vert[ij];
				vert[k+1] = (float)t2 + vert[ij+1];
				vert[k+2] = (float)u2 + vert[ij+2];
			}
		}//for p

	}//ouvreFace


	//deplie completement le patron et renvoie le repere de la premiere jonction
	public Matrix3D depliePatron(){

		ouvre(1.0);

		int j, k;

		Vector3D J1J2;

		FacePatron F;
		// Reads index 1 after ouvre has sorted the list.
		F = (FacePatron)face.get(1);

		double cos_th = Math.cos(F.angleAvecParent);
		double sin_th = Math.sin(F.angleAvecParent);

		j = F.jonction1*3;
		k = F.jonction2*3;
        
		J1J2 = new Vector3D(vert[k]-vert[j],vert[k+1]-vert[j+1],vert[k+2]-vert[j+2]); //vector 3d
       
		Vector3D parent0 = F.parentNode.directrice(J1J2,F.carreLongueurJonction,F.jonction1,F.jonction2);
		Vector3D parent0Orthonorme =  parent0.div(F.longueurDirectrice);

		Vector3D U = Vector3D.crossProduct(J1J2,parent0Orthonorme).normalize();
		
		Vector3D X = Vector3D.add(parent0Orthonorme.scalarProduct(cos_th),U.scalarProduct(sin_th));

		J1J2.normalize();

		Matrix3D  M;

		// parent0Orthonorme is unit and orthogonal to unit U, so X·U equals sin(angleAvecParent).
		// When it is not negative, the first and third axes are both negated, which keeps the
		// handedness.
		if (X.dotProduct(U) < 0) {
			M = new Matrix3D(J1J2.x,J1J2.y,J1J2.z,
				parent0Orthonorme.x,parent0Orthonorme.y,parent0Orthonorme.z,
				U.x,U.y,U.z);

		} else {
			M = new Matrix3D(-J1J2.x,-J1J2.y,-J1J2.z,
				parent0Orthonorme.x,parent0Orthonorme.y,parent0Orthonorme.z,
				-U.x,-U.y,-U.z);
		}

	   return M;

	}//depliePatron

}
