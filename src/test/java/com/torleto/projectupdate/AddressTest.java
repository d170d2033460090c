/*
 * Exercises the local-address handling of DomainSetting and the page openers of OperationImpl
 * against the install that TestInstall.layOut prepares. The first test changes the address twice
 * and checks the mailbox table, openfire.xml and the value read back; the second calls the private
 * check through reflection; the third watches a log file for the opened addresses.
 */
package com.torleto.projectupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torleto.projectupdate.config.Config;
import com.torleto.projectupdate.config.OperationText;
import com.torleto.projectupdate.update.OperationImpl;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * 本机IP设置, through DomainSetting as its dialog calls it, and the pages that open in the browser.
 */
public class AddressTest {

	@Test
	public void newAddressReachesDatabaseOpenfireAndProperties() throws Exception {
		Config config = TestInstall.layOut();
		DomainSetting domain = DomainSetting.getInstance(config);
		String oldIp = domain.getLocalhostIp(new OperationText());
		assertEquals("127.0.0.1", oldIp);

		domain.setLocalhostIp("okit.example.com", oldIp, new OperationText());
		// The new address lands in the mailbox table, and openfire.xml gets it as the domain and,
		// with port 8080, as the url.
		assertEquals(1, TestInstall.count(config, "select count(*) from external_mailbox_setting where external_link_url = 'okit.example.com'"));
		String openfire = TestInstall.read(new File("../openfire/conf/openfire.xml"));
		assertTrue(openfire.contains("<domain>okit.example.com</domain>"));
		assertTrue(openfire.contains("<url>okit.example.com:8080</url>"));
		assertEquals("okit.example.com", domain.getLocalhostIp(new OperationText()));

		domain.setLocalhostIp("okit.example.org", "okit.example.com", new OperationText());
		// After the second change the table still holds one row, so the address is replaced rather
		// than added.
		assertEquals(1, TestInstall.count(config, "select count(*) from external_mailbox_setting"));
		assertEquals(1, TestInstall.count(config, "select count(*) from external_mailbox_setting where external_link_url = 'okit.example.org'"));
		new OperationImpl(config).stopService(config.getDbService(), new OperationText());
	}

	@Test
	public void anAddressIsAnIpOrADomainWhoseSegmentsMayHoldHyphens() throws Exception {
		DomainSetting domain = DomainSetting.getInstance(TestInstall.layOut());
		Method check = DomainSetting.class.getDeclaredMethod("isIpOrDomain", String.class);
		// isIpOrDomain is private, so setAccessible is needed before invoke.
		check.setAccessible(true);
		assertTrue((Boolean) check.invoke(domain, "192.168.1.20"));
		assertTrue((Boolean) check.invoke(domain, "my-site.example-host.com"));
		// A single label like "localhost" and a label that begins with a hyphen are both refused.
		assertFalse((Boolean) check.invoke(domain, "localhost"));
		assertFalse((Boolean) check.invoke(domain, "-site.com"));
	}

	@Test
	public void pagesOpenAtTheHomePageAndTheConsolePort() throws Exception {
		Config config = TestInstall.layOut();
		OperationImpl operation = new OperationImpl(config);
		File browser = new File("../browser.log");
		operation.viewHomePage();
		operation.viewHelpPage();
		operation.viewOpenfirePage();
		String expected = "http://127.0.0.1:8080\nhttp://127.0.0.1:8080/help/index.html\nhttp://127.0.0.1:9090\n";
		// Polls every 100 ms, for about ten seconds at most, until the log holds at least as many
		// characters as the three expected lines.
		for (int i = 0; i < 100 && !(browser.exists() && TestInstall.read(browser).length() >= expected.length()); i++) {
			Thread.sleep(100);
		}
		// the three commands run on their own, so their lines may come in any order
		String opened = TestInstall.read(browser);
		for (String url : expected.split("\n")) {
			assertTrue(opened, opened.contains(url + "\n"));
		}
	}
}
