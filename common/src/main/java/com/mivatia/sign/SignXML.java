/*
 * Signs an XML file in place with an enveloped XML-DSig signature. The file is parsed into a
 * namespace-aware DOM. One reference over the whole document is signed with the given RSA key and
 * the certificate, and then the document is serialized back over the same path.
 */
package com.mivatia.sign;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Assina um arquivo XML com uma assinatura XML-DSig envelopada (SHA-1, RSA-SHA1),
 * gravada como ultimo filho do elemento raiz do proprio arquivo.
 */
public class SignXML {

	/**
	 * The file is written only after signing succeeds, so any failure before that leaves it
	 * unchanged.
	 */
	public void processarDoc(String arquivo, X509Certificate cert, PrivateKey key, String canonicalizacao) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The XML-DSig DOM API needs namespace-aware parsing to find and build signature elements.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new File(arquivo));

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		// Any value other than "EXCLUSIVE", null included, chooses inclusive canonicalization. The
		// literal is on the left, so null cannot throw.
		String c14n = "EXCLUSIVE".equals(canonicalizacao) ? CanonicalizationMethod.EXCLUSIVE
				: CanonicalizationMethod.INCLUSIVE;
		// URI "" signs the whole document. The enveloped transform removes the Signature element
		// itself from the digest, so the signature can sit inside what it signs.
		Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA1, null),
				Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
				null, null);
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(c14n, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// KeyInfo carries only the signer's certificate, with no chain.
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))));
		fac.newXMLSignature(si, ki).sign(new DOMSignContext(key, doc.getDocumentElement()));

		// A default Transformer rewrites the whole file, so formatting may differ from the input.
		TransformerFactory.newInstance().newTransformer()
				.transform(new DOMSource(doc), new StreamResult(new File(arquivo)));
	}
}
