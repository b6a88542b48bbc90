/*
 * Runs XmlVerify.verifyTBES on a signed file under src/test/resources and prints what it returns.
 */
package co.com.garribex.sign.xadesTest;

import co.com.garribex.firmadigital.xml.XmlVerify;

import java.io.File;

import junit.framework.TestCase;

public class xadesVerifyTest extends TestCase{

	public void  testVerify () throws Exception {
		File fileAux = new File ( "src/test/resources" );
		String pathResources = fileAux.getAbsolutePath();
		System.out.println(XmlVerify.verifyTBES(pathResources+"/xmlOut/prueba.xml", true));
	}
}
