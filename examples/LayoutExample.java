/*
 * Plays the converter's part: lays out each HTML file named on the command line with the Chrome
 * driver and prints its size and the start of the laid-out document.
 *
 *   mvn -q -B compile
 *   MELVATRO_CHROME_SANDBOX=false java -cp target/classes examples/LayoutExample.java page.html other.html
 */
import com.melvatro.browser.BrowserJob;
import com.melvatro.browser.chrome.ChromeDriver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class LayoutExample {

    public static void main(String[] args) throws IOException {
        ChromeDriver driver = new ChromeDriver();
        for (String name : args) {
            File file = new File(name).getAbsoluteFile();
            BrowserJob job = new BrowserJob();
            job.html = Files.readAllBytes(file.toPath());
            job.baseUrl = file.getParentFile().toURI().toString();
            try {
                String layout = driver.captureLayout(job);
                System.out.println(name + ": " + job.layoutWidth + " x " + job.layoutHeight);
                System.out.println("  " + layout.substring(0, Math.min(200, layout.length())));
            } catch (IOException e) {
                System.out.println(name + ": " + e.getMessage());
            }
        }
        System.out.println("browsers launched: " + ChromeDriver.getSessionCount());
        driver.shutdown();
    }
}
