/*
 * Signs a text file with SHA1withRSA, or SHA1withDSA for any other method name, and overwrites the
 * file with the Base64 signature; assinaSHA1 stores it in textoAssinado before salvarDoc writes it
 * out.
 */
package com.mivatia.sign;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.PrivateKey;
import java.security.Signature;

import net.iharder.Base64;

public class AssinaTexto {

	private String textoAssinado = "";

	public void assinaSHA1(String arqAssinar, PrivateKey pKey,
			String metodo) throws Exception{

		StringBuffer contents = new StringBuffer();
		BufferedReader in = new BufferedReader(new FileReader(arqAssinar));
		String linha;
		// readLine drops line terminators, so the signed bytes are the lines joined with no
		// separator and encoded as UTF-8; a verifier must rebuild that same string.
		while((linha = in.readLine()) != null){
			contents.append(linha);
		}
		in.close();
		
		byte[] tbsMessage = contents.toString().getBytes("UTF-8");

		Signature signer;

		if(metodo.equals("RSA_SHA1"))
			signer = Signature.getInstance("SHA1withRSA");
		else
			signer = Signature.getInstance("SHA1withDSA");

		signer.initSign(pKey);

		signer.update(tbsMessage);

		byte[] signature = signer.sign();
		this.textoAssinado = Base64.encodeBytes(signature);
		// Saving overwrites the input file, so afterwards it holds only the signature, not the
		// signed text.
		salvarDoc(arqAssinar);     
		
	}
	
	public void salvarDoc(String nomeArq) throws Exception{

		BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(nomeArq));

		bufferedWriter.write(this.textoAssinado);  

		if (bufferedWriter != null) {
			bufferedWriter.flush();
			bufferedWriter.close();
		}
	}

}
