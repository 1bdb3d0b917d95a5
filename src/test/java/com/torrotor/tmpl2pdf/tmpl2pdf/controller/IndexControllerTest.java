/*
 * Drives the `/info` and `/create` endpoints through MockMvc against a per-class temporary
 * directory. The template and output directory properties are pointed into that directory before
 * the Spring context starts. A one-page form template with two text fields is then written once,
 * before any test runs. Each test posts the four form parameters and checks the plain-text reply.
 * Successful calls also have their output PDF reopened, to check the filled text, the absence of
 * form fields and the file's modification time.
 */
package com.torrotor.tmpl2pdf.tmpl2pdf.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.forms.fields.PdfFormField;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class IndexControllerTest {

    @TempDir
    static Path dir;

    @Autowired
    MockMvc mvc;

    @DynamicPropertySource
    static void dirs(DynamicPropertyRegistry registry) {
        // The suppliers read `dir` only when the property is looked up, by which time JUnit has
        // filled the static temp directory; each value keeps a trailing slash.
        registry.add("pdftmpl.dir.src", () -> dir.resolve("tmpl") + "/");
        registry.add("pdfout.dir.dest", () -> dir.resolve("out") + "/");
    }

    // 模板：一页，两个文本字段 name 与 city
    @BeforeAll
    static void template() throws Exception {
        // Both folders must exist before the template is written into `tmpl` and before requests
        // write results into `out`.
        Files.createDirectories(dir.resolve("out"));
        Files.createDirectories(dir.resolve("tmpl"));
        // Requests name this template as `form`, without the extension.
        PdfDocument pdf = new PdfDocument(new PdfWriter(dir.resolve("tmpl/form.pdf").toString()));
        pdf.addNewPage();
        PdfAcroForm form = PdfAcroForm.getAcroForm(pdf, true);
        // A Rectangle is x, y, width, height, so this field spans y 700 to 730, above the city
        // field at 600 to 630.
        form.addField(PdfFormField.createText(pdf, new Rectangle(50, 700, 300, 30), "name", ""));
        form.addField(PdfFormField.createText(pdf, new Rectangle(50, 600, 300, 30), "city", ""));
        // Closing writes the file to disk; requests can only read the template after this.
        pdf.close();
    }

    /**
     * Returns the raw response body, which carries either `ok` or an error message.
     */
    private String create(String tmpl, String out, String data, String lastModifiedTime) throws Exception {
        return mvc.perform(post("/create").param("tmpl", tmpl).param("out", out).param("data", data)
                        .param("lastModifiedTime", lastModifiedTime))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void infoAnswersVersion() throws Exception {
        mvc.perform(get("/info")).andExpect(jsonPath("$.ver").value("0.1.0"));
    }

    @Test
    void createFillsFlattensAndSetsTime() throws Exception {
        // A Chinese value and a Latin value are checked together, and the time uses the
        // `yyyy-MM-dd HH:mm:ss` shape.
        assertThat(create("form", "done", "{\"name\":\"张三\",\"city\":\"Berlin\"}", "2020-01-02 03:04:05"))
                .isEqualTo("ok");

        Path done = dir.resolve("out/done.pdf");
        try (PdfDocument pdf = new PdfDocument(new PdfReader(done.toString()))) {
            PdfAcroForm form = PdfAcroForm.getAcroForm(pdf, false);
            // Passes whether the fields were removed or the whole form is gone.
            assertThat(form == null ? 0 : form.getFormFields().size()).isZero();
            assertThat(PdfTextExtractor.getTextFromPage(pdf.getFirstPage())).contains("张三", "Berlin");
        }
        // The posted local time is read in the system default zone, so both sides agree on any
        // machine.
        assertThat(Files.getLastModifiedTime(done).toMillis()).isEqualTo(
                LocalDateTime.of(2020, 1, 2, 3, 4, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        // 模板中没有的键被跳过
        assertThat(create("form", "extra", "{\"name\":\"x\",\"phone\":\"1\"}", null)).isEqualTo("ok");
    }

    @Test
    void createRejectsBadInput() throws Exception {
        String data = "{\"name\":\"x\"}";
        // A `..` path in either name must be refused; `../x` under `out` would land at
        // `dir/x.pdf`, which is checked next.
        assertThat(create("../x", "a", data, null)).isEqualTo("err");
        assertThat(create("form", "../x", data, null)).isEqualTo("err");
        assertThat(dir.resolve("x.pdf")).doesNotExist();
        assertThat(create("form", "b", "{bad", null)).isEqualTo("data 参数格式错误，请核验是否是有效的json字符串！");
        assertThat(create("form", "c", data, "2020/01/02")).isEqualTo("lastModifiedTime 参数格式错误！");
        assertThat(create("missing", "d", data, null)).isNotEmpty().isNotEqualTo("ok");
        // 填写时出错：不留下未写完的输出文件
        assertThat(create("form", "e", "{\"name\":1}", null)).isNotEqualTo("ok");
        assertThat(dir.resolve("out/e.pdf")).doesNotExist();
    }
}
