/*
 * Spring MVC controller with two endpoints: info returns a fixed metadata map, and create fills a
 * PDF template's form fields from a JSON object and writes the result to an output directory.
 * create builds both file paths from the configured directories plus a name and ".pdf", and
 * rejects them if they resolve outside those directories. It flattens and closes the document,
 * optionally sets the file's modification time, and returns "ok" or an error text. On failure, the
 * finally block closes a still-open document and deletes the partial output.
 */
package com.torrotor.tmpl2pdf.tmpl2pdf.controller;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.forms.fields.PdfFormField;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/")
public class IndexController {

    // 配置文件中的合成PDF需要用到PDF模板文件存放的目录，配置文件中的设置，"${}"是springboot的注入方式
    @Value("${pdftmpl.dir.src}")
    private String pdfTmplDirSrc;

    // 配置文件中的合成后PDF文件存放的目录
    @Value("${pdfout.dir.dest}")
    private String pdfOutDest;

    @GetMapping("info")
    @ResponseBody
    public Map<String, String> info() {
        // A fresh map is built on each call and written straight into the response body because of
        // @ResponseBody.
        Map<String, String> infos = new HashMap<>();
        infos.put("ver", "0.1.0");
        infos.put("copyright", "http://blog.example");
        infos.put("des", "根据PDF模板生成PDF文件");

        return infos;
    }

    @PostMapping("create")
    @ResponseBody
    public String create(@RequestParam String tmpl,
                         @RequestParam String out,
                         @RequestParam String data,
                         @RequestParam(required = false) String lastModifiedTime) {
        // Stays "err" when the path check fails or the output file is missing after writing.
        String res = "err";
        // 打开的文档，出错时须在 finally 中关闭
        PdfDocument pdf = null;

        // The directory values are joined to the names without a separator, so a configured
        // directory must end with one for files to land inside it.
        try{
            // 模板全路径
            String src = this.pdfTmplDirSrc + tmpl + ".pdf";
            // 合成后文件全路经
            String dest =  this.pdfOutDest + out + ".pdf";
            // 防止路径穿越，模板与输出文件须位于配置的目录内
            if (!isInside(this.pdfTmplDirSrc, src) || !isInside(this.pdfOutDest, dest)) {
                // Returns before anything is opened. For example, out "../x" resolves outside
                // pdfOutDest and is rejected here.
                return res;
            }
            // 由于 data 字符串为json格式，可以通过解析json字符串来填充到 PDF 文档中
            ObjectMapper mapper = new ObjectMapper();
            // 字符串转 map
            Map<String, String> data2Maps = mapper.readValue(data, Map.class);

            // PdfReader 来源需要从模板 PDF 文件获取，PdfWriter 指向目标PDF文件
            pdf = new PdfDocument(new PdfReader(src), new PdfWriter(dest));
            // 获取模板文件的表单
            PdfAcroForm form = PdfAcroForm.getAcroForm(pdf, true);
            // 第一个参数指定字体，第二个参数指定字符编码，否则中文会乱码
            PdfFont font = PdfFontFactory.createFont("STSongStd-Light", "UniGB-UCS2-H", false);
            // 获取表单中的所有字段
            Map<String, PdfFormField> fields = form.getFormFields();
            // 遍历待填充的值，并将其填入模板文件
            data2Maps.forEach((key, value) -> {
                // 模板中没有此字段时跳过
                if (!fields.containsKey(key)) return;
                // 获取单元格
                fields.get(key)
                        // 填充值
                        .setValue(value)
                        // 指定字体，否则中文无法显示
                        .setFontAndSize(font, 12);
            });
            // 设置字段为不可编辑模式
            form.flattenFields();
            // 关闭文档保存文件
            pdf.close();
            // 生成的文件
            // This runs after the document is closed, so the exists check below reflects the file
            // actually written.
            File file = new File(dest);
            // lastModifiedTime 格式须为 yyyy-MM-dd HH:mm:ss
            if(lastModifiedTime!=null){
                // parse throws ParseException when the text does not match this pattern, and the
                // handler below turns that into a message.
                SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // 将字符串转为日期对象
                Date date = sdf.parse(lastModifiedTime);
                // 指定最后修改时间
                file.setLastModified(date.getTime());
            }

            // 判断文件是否存在
            if(file.exists()) res = "ok";
        }catch (JsonParseException e){
            // Only syntax errors land here; valid JSON that is not an object mapping falls through
            // to the general handler.
            res = "data 参数格式错误，请核验是否是有效的json字符串！";
        }catch (ParseException e){
            res = "lastModifiedTime 参数格式错误！";
        }catch (Exception e){
          // Any other failure returns the exception's own message, which can be null.
          res = e.getMessage();
        }finally {
            // 出错时文档未关闭：关闭它以释放模板与输出文件，并删除未写完的输出文件
            if (pdf != null && !pdf.isClosed()) {
                // Only reached when an exception came after the document was opened, because the
                // normal path has already closed it.
                pdf.close();
                // dest is scoped inside the try, so the same path is rebuilt here from pdfOutDest
                // and out.
                new File(this.pdfOutDest + out + ".pdf").delete();
            }
        }

        // The status or error text is returned as the plain response body.
        return res;
    }

    // 判断路径解析后是否仍位于指定目录下
    private static boolean isInside(String dir, String path) throws IOException {
        // getCanonicalFile resolves ".." and symbolic links first. Path.startsWith compares whole
        // name elements, so "/data/tmpl2/a.pdf" is not inside "/data/tmpl".
        return new File(path).getCanonicalFile().toPath().startsWith(new File(dir).getCanonicalFile().toPath());
    }

}
