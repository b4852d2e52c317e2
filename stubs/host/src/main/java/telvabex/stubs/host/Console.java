// Stands in for the host media server's client user interface, as plain lines on stdin/stdout: lists the
// loaded plug-ins' commands, runs one on clip IDs with its arguments (following chained commands while
// resultMode is 4), and for a Command3 shows its form, sends events and submits.
package telvabex.stubs.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Command3;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandParameters3;
import telvabex.catdv.plugin.CommandResponse;

public class Console {
	private static final String HELP = String.join("\n",
			"Console commands:",
			"  commands                          list the plug-ins' commands",
			"  run N [CLIPIDS]                   run command N on clips (e.g. 1,2), asking each argument (empty line = shown default)",
			"  form N [CLIPIDS]                  open the form of command N (a Command3)",
			"  event NAME [ITEM=VALUE ...]       set form values, send event NAME (e.g. REFRESH, jobTable, accountButtons.Add)",
			"  submit BUTTON [ITEM=VALUE ...]    set form values, submit the form with the button pressed",
			"  help                              this text",
			"  quit                              shut the plug-ins down and exit");

	private final Host host;
	private final HostClientContext client;
	private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
	private Command[] commands;
	// The open form, its clips and its current values by item name
	private Command3 formCommand;
	private ArgumentForm form;
	private Clip[] formClips;
	private final Map<String, String> values = new LinkedHashMap<>();

	public Console(Host host, HostClientContext client) {
		this.host = host;
		this.client = client;
	}

	// Reads commands until quit or the end of input, then shuts the plug-ins down
	public void run() throws IOException {
		System.out.println(HELP);
		while (true) {
			System.out.print("host> ");
			System.out.flush();
			String line = in.readLine();
			if (line == null) {
				System.out.println();
				break;
			}
			List<String> words = split(line);
			if (words.isEmpty()) {
				continue;
			}
			if (System.console() == null) {
				System.out.println(line);
			}
			if (words.get(0).equals("quit")) {
				break;
			}
			try {
				command(words);
			} catch (Exception ex) {
				System.out.println("Error: " + ex);
				ex.printStackTrace(System.out);
			}
		}
		host.shutdownPlugins();
	}

	private void command(List<String> words) throws Exception {
		switch (words.get(0)) {
		case "commands":
			commands = host.getCommands(client);
			for (int i = 0; i < commands.length; i++) {
				Command c = commands[i];
				CommandArgument[] args = c.getArguments();
				System.out.println("  " + (i + 1) + ". " + c.getName() + "  (menu " + c.getMenu() + ", clip mode " + c.getClipMode()
						+ (c instanceof Command3 ? ", form" : ", arguments " + (args == null ? 0 : args.length)) + ")");
			}
			if (commands.length == 0) {
				System.out.println("  (no commands: no server plug-in loaded)");
			}
			break;
		case "run": {
			Command c = pick(words);
			if (c instanceof Command3) {
				System.out.println("That command has a form: use form " + words.get(1));
				return;
			}
			Clip[] clips = clips(words);
			CommandParameters params = new CommandParameters();
			params.clips = clips;
			params.arguments = ask(c);
			follow(c.execute(client, params), clips);
			break;
		}
		case "form": {
			Command c = pick(words);
			if (!(c instanceof Command3)) {
				System.out.println("That command has no form: use run " + words.get(1));
				return;
			}
			openForm((Command3) c, clips(words));
			break;
		}
		case "event":
			needForm(words);
			assign(words);
			apply(formCommand.processEvent(client, words.get(1), new LinkedHashMap<>(values)));
			break;
		case "submit": {
			needForm(words);
			assign(words);
			String button = words.get(1);
			ArgumentFormItem submit = find(form.items, ArgumentForm.TYPE_SUBMIT);
			String submitName = submit != null ? submit.name : "buttons";
			CommandParameters3 params = new CommandParameters3();
			params.clips = formClips;
			List<String> arguments = new ArrayList<>();
			for (Map.Entry<String, String> value : values.entrySet()) {
				if (!value.getKey().equals(submitName)) {
					arguments.add(value.getValue());
				}
			}
			arguments.add(button);
			values.put(submitName, button);
			params.parameters = new LinkedHashMap<>(values);
			params.arguments = arguments.toArray(new String[0]);
			follow(formCommand.execute(client, params), formClips);
			break;
		}
		case "help":
			System.out.println(HELP);
			break;
		default:
			System.out.println("Unknown command '" + words.get(0) + "' (help lists them)");
		}
	}

	// Command N (from 1) of the last list
	private Command pick(List<String> words) {
		if (commands == null) {
			commands = host.getCommands(client);
		}
		int n = words.size() > 1 ? Integer.parseInt(words.get(1)) : 0;
		if (n < 1 || n > commands.length) {
			throw new IllegalArgumentException("No command " + n + " (commands lists them)");
		}
		return commands[n - 1];
	}

	private Clip[] clips(List<String> words) throws Store.Failure {
		List<Clip> clips = new ArrayList<>();
		if (words.size() > 2) {
			for (String id : words.get(2).split(",")) {
				if (!id.isBlank()) {
					Clip clip = host.loadClip(Integer.parseInt(id.trim()));
					clip.setPos(clips.size());
					clips.add(clip);
				}
			}
		}
		return clips.toArray(new Clip[0]);
	}

	// One value per argument: a label gives its text, others are read (empty line = initial value, else first option)
	private String[] ask(Command command) throws IOException {
		CommandArgument[] args = command.getArguments();
		if (args == null) {
			return null;
		}
		String[] answers = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			CommandArgument arg = args[i];
			if ("label".equals(arg.type)) {
				answers[i] = arg.label;
				System.out.println("  " + arg.label);
				continue;
			}
			String initial = arg.initialValue != null ? arg.initialValue : arg.options != null && arg.options.length > 0 ? arg.options[0] : "";
			System.out.print("  " + arg.label + " (" + arg.type + (arg.options != null ? " " + Arrays.toString(arg.options) : "") + ")"
					+ (initial.isEmpty() ? "" : " [" + initial + "]") + ": ");
			System.out.flush();
			String line = in.readLine();
			answers[i] = line == null || line.isEmpty() ? initial : line;
			if (System.console() == null) {
				System.out.println(answers[i]);
			}
		}
		return answers;
	}

	// Shows the response and runs chained commands on the same clips while resultMode is 4
	private void follow(CommandResponse response, Clip[] clips) throws Exception {
		while (true) {
			System.out.println("Result mode " + response.resultMode + (response.message != null ? ": " + response.message : ""));
			if (response.resultMode != 4 || response.chainedAction == null) {
				return;
			}
			Command next = response.chainedAction;
			System.out.println("Chained command: " + next.getName());
			if (next instanceof Command3) {
				openForm((Command3) next, clips);
				return;
			}
			CommandParameters params = new CommandParameters();
			params.clips = clips;
			params.arguments = ask(next);
			response = next.execute(client, params);
		}
	}

	private void openForm(Command3 command, Clip[] clips) throws Exception {
		formCommand = command;
		formClips = clips;
		form = command.getArgumentForm(client);
		values.clear();
		collect(form.items);
		System.out.println("Form '" + form.title + "'" + (form.options != null ? " (" + form.options + ")" : ""));
		show(form.items, "  ");
	}

	// Current values of the named items that hold one (not panels or tabs)
	private void collect(ArgumentFormItem[] items) {
		for (ArgumentFormItem item : items != null ? items : new ArgumentFormItem[0]) {
			if (item.children != null) {
				collect(item.children);
			} else if (item.name != null) {
				values.put(item.name, item.initialValue);
			}
		}
	}

	private void show(ArgumentFormItem[] items, String indent) {
		for (ArgumentFormItem item : items != null ? items : new ArgumentFormItem[0]) {
			System.out.println(indent + item.name + " [" + item.type + "]" + (item.label != null ? " '" + item.label + "'" : "")
					+ (item.children == null && item.name != null ? " = " + values.get(item.name) : "")
					+ (item.options != null ? "  options: " + item.options : "")
					+ (item.values != null ? "  values: " + Arrays.toString(item.values) : "")
					+ (item.columns != null ? "  columns: " + Arrays.toString(item.columns) : ""));
			rows(item.data, indent + "    ");
			show(item.children, indent + "  ");
		}
	}

	private static void rows(String[][] data, String indent) {
		for (int row = 0; data != null && row < data.length; row++) {
			System.out.println(indent + row + ": " + Arrays.toString(data[row]));
		}
	}

	private static ArgumentFormItem find(ArgumentFormItem[] items, String nameOrType) {
		for (ArgumentFormItem item : items != null ? items : new ArgumentFormItem[0]) {
			if (nameOrType.equals(item.type) || nameOrType.equals(item.name)) {
				return item;
			}
			ArgumentFormItem inner = find(item.children, nameOrType);
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	// Applies the updates to the form's values (and table rows); "!ALERT!" is shown
	private void apply(ArgumentFormItemUpdate[] updates) {
		for (ArgumentFormItemUpdate update : updates != null ? updates : new ArgumentFormItemUpdate[0]) {
			if ("!ALERT!".equals(update.name)) {
				System.out.println("  ALERT: " + update.value);
				continue;
			}
			values.put(update.name, update.value);
			System.out.println("  " + update.name + " = " + update.value);
			ArgumentFormItem item = find(form.items, update.name);
			if (update.data != null && item != null) {
				item.data = update.data;
				rows(update.data, "    ");
			}
		}
	}

	private void needForm(List<String> words) {
		if (formCommand == null) {
			throw new IllegalStateException("No form open (use form N first)");
		}
		if (words.size() < 2) {
			throw new IllegalArgumentException("Name the event or button");
		}
	}

	// ITEM=VALUE words after the event or button name
	private void assign(List<String> words) {
		for (String word : words.subList(2, words.size())) {
			int eq = word.indexOf('=');
			if (eq < 1) {
				throw new IllegalArgumentException("Expected ITEM=VALUE, not '" + word + "'");
			}
			values.put(word.substring(0, eq), word.substring(eq + 1));
		}
	}

	// Words split at spaces; double quotes keep spaces inside a word
	static List<String> split(String line) {
		List<String> words = new ArrayList<>();
		StringBuilder word = null;
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				word = word == null ? new StringBuilder() : word;
			} else if (c == ' ' && !quoted) {
				if (word != null) {
					words.add(word.toString());
				}
				word = null;
			} else {
				word = word == null ? new StringBuilder() : word;
				word.append(c);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words;
	}
}
