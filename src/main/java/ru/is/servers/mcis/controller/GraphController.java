/*
 * Serves the graph page and two data endpoints under /graph, handing lookups to NodesService,
 * which is injected through the constructor.
 */
package ru.is.servers.mcis.controller;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import ru.is.servers.mcis.api.v1.NodesService;

@Controller
@RequestMapping({"/graph"})
public class GraphController {
    private static final Logger log = LoggerFactory.getLogger(GraphController.class);
    private final NodesService nodesService;

    @GetMapping({""})
    public String getGraphPage(ModelMap model) {
        // The shared template view gets its page through module_page, as TerminalController does
        // with ui/terminal.
        model.put("module_page", "ui/graph");
        return "template";
    }

    @PostMapping({"/getConst"})
    @ResponseBody
    public List<String> getConst(@RequestBody Map<String, Object> obj) {
        // Takes procName from the JSON body; if the key is missing, calling toString on null
        // throws NullPointerException.
        return this.nodesService.getProcLine(obj.get("procName").toString());
    }

    @GetMapping({"/getData"})
    @ResponseBody
    public Map<String, Object> getGraphData(@RequestParam(value = "deep",defaultValue = "3") long deep, @RequestParam(value = "startWith",defaultValue = "3") long startWith) {
        // Arguments are swapped relative to the request parameters, with startWith passed first:
        // /graph/getData?deep=5 calls getNodesData(3, 5).
        return this.nodesService.getNodesData(startWith, deep);
    }

    public GraphController(final NodesService nodesService) {
        this.nodesService = nodesService;
    }
}
