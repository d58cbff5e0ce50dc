package org.mivolin.x3d;

import java.io.IOException;
import java.io.Reader;
import java.util.zip.DataFormatException;

/**
 * The base filter leaves the scene unchanged, so opening with it imports nothing.
 */
public class X3DImportFilter {
   /**
    * オーバーライドする事が想定されているメソッド。<br>
    * 入力データストリームを受け取り、X3DScene型に配置されたベクトル配列にデータを追加します。
    * @param reader データストリームを読み込むのに使用される
    * @param toutX3D ベクトル配列データが追加されるX3DScene。
    * @throws IOException
    */
   public void open(Reader reader, X3DScene toutX3D) throws IOException, DataFormatException{
	   // do nothing
   }//open(Reader, X3DScene)
}//class X3DImportFilter
