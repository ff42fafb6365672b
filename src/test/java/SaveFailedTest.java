import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class SaveFailedTest {

	// when the record store cannot be written, the boot ends on the warning page, and confirming it goes on
	// to the language list
	@Test
	public void aFailedWriteShowsTheWarningThenTheLanguageList() throws Exception {
		File home = Phone.newHome();
		// An empty file takes the name .microemulator under home, so the file record store cannot
		// be written.
		new FileWriter(new File(home, ".microemulator")).close();
		Phone.boot(home);
		// 83 is the warning page, 50 the language list.
		assertEquals(83, Phone.page());
		Phone.pick();
		assertEquals(50, Phone.page());
	}
}
