/*
 * Fixture controller whose five handlers each present a different mapping form to the REST scan: a
 * class-level base path, short and named attributes on the mapping annotations, and body, part,
 * file-array, primitive, optional and unannotated object parameters.
 */
package demo.builder;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * A Spring controller for the REST scan.
 */
@RestController
@RequestMapping(path = "/api")
public class DemoController {

    /**
     * value users has no leading slash yet still joins /api as /api/users; id is a path variable
     * and is left out of the parameters.
     */
    @GetMapping(value = "users", name = "listUsers", headers = "X-A=1")
    public String list(@RequestParam(value = "q", required = true) String query, @PathVariable("id") String id) {
        return query + id;
    }

    @PostMapping("/users")
    public String create(@RequestBody UserForm form) {
        return form.name;
    }

    /**
     * Only the file part is checked by the test; note has no annotation.
     */
    @PostMapping("/upload")
    public String upload(@RequestPart("file") MultipartFile file, String note) {
        return note;
    }

    @RequestMapping(value = "/", method = RequestMethod.PUT)
    public String root(UserForm form) {
        return form.name;
    }

    @PostMapping(path = "/nodes")
    public String nodes(@RequestBody Node node, @RequestParam("files") MultipartFile[] files, @RequestParam("tags") String[] tags,
                        @RequestParam("c") char c, @RequestParam(value = "s", required = false) Short s) {
        return node.name;
    }

    /**
     * parent refers back to Node, giving the scan a field of the class's own type.
     */
    public static class Node {
        public String name;
        public Node parent;
    }

    public static class UserForm {
        public String name;
        public int age;
    }
}
