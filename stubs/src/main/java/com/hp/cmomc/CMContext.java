/* Stand-in: part of a small replacement for the cluster software's
 * object-manager client library (com.hp.cmomc), written from the calls
 * cmclsentryd makes.  It is not the real library. */
package com.hp.cmomc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A store of instances by class name, loaded from MOF files
 * (<code>instance of Class { prop = value; ... };</code>) and read and
 * changed by statements:
 * <pre>
 * select * | a, b from C [where cond]
 * insert C (a, b) values (v, w)
 * update C set a = v, b = w [where cond]
 * cond: a = v | a in (select ...), joined by and / or (and binds first)
 * </pre>
 * Values are quoted strings, integers, true and false; keywords are of any
 * case.  A transaction holds the store for one thread until it commits.
 */
public class CMContext {

	private Map<String, List<CMInstance>> classes =
		new HashMap<String, List<CMInstance>>();
	private ReentrantLock lock = new ReentrantLock();

	/** Run a statement on this context's own instances. */
	public CMInstanceTable execSQL(String sql) throws CMException {
		lock.lock();
		try {
			Parser parser = new Parser(sql);
			CMInstanceTable table = statement(parser);
			parser.end();
			return table;
		} finally {
			lock.unlock();
		}
	}

	/** Run a statement through a connection, on the instances it reaches. */
	public CMInstanceTable execSQL(CMConnection connection, String sql)
			throws IOException, CMException, CMObjectExistsException,
			CMObjectNotFoundException, CMTransactionConflictException,
			InterruptedException {
		return connection.execute(sql);
	}

	/** Run a statement through a connection, and keep copies of the
	 * instances it gives in this context as instances of a class. */
	public CMInstanceTable execSQL(CMConnection connection, String sql,
			String className)
			throws IOException, CMException, CMObjectExistsException,
			CMObjectNotFoundException, CMTransactionConflictException,
			InterruptedException {
		CMInstanceTable result = connection.execute(sql);
		CMInstanceTable copies = new CMInstanceTable();
		lock.lock();
		try {
			while (result.hasMoreElements()) {
				CMInstance copy = new CMInstance(className);
				copy.properties.putAll(result.nextElement().properties);
				instancesOf(className).add(copy);
				copies.add(copy(copy, null));
			}
		} finally {
			lock.unlock();
		}
		return copies;
	}

	public void removeInstanceTable(String className) {
		lock.lock();
		classes.remove(className);
		lock.unlock();
	}

	public void beginTransaction() {
		lock.lock();
	}

	public void commitTransaction() {
		lock.unlock();
	}

	/** Add the instances of a MOF file. */
	public void loadMOF(String file) throws IOException, CMBadSyntaxException {
		Parser parser = new Parser(new String(Files.readAllBytes(Paths.get(file))));
		lock.lock();
		try {
			while (!parser.atEnd()) {
				parser.expect("instance");
				parser.expect("of");
				CMInstance instance = new CMInstance(parser.name());
				parser.expect("{");
				while (!parser.accept("}")) {
					String property = parser.name();
					parser.expect("=");
					instance.properties.put(property, parser.value());
					parser.expect(";");
				}
				parser.expect(";");
				instancesOf(instance.className).add(instance);
			}
		} finally {
			lock.unlock();
		}
	}

	private List<CMInstance> instancesOf(String className) {
		List<CMInstance> instances = classes.get(className);
		if (instances == null) {
			instances = new ArrayList<CMInstance>();
			classes.put(className, instances);
		}
		return instances;
	}

	private static CMInstance copy(CMInstance instance, List<String> properties) {
		CMInstance copy = new CMInstance(instance.className);
		for (Map.Entry<String, Object> property : instance.properties.entrySet()) {
			if (properties == null || properties.contains(property.getKey())) {
				copy.properties.put(property.getKey(), property.getValue());
			}
		}
		return copy;
	}

	private CMInstanceTable statement(Parser parser) throws CMException {
		if (parser.accept("select")) {
			return select(parser);
		}
		CMInstanceTable none = new CMInstanceTable();
		if (parser.accept("insert")) {
			CMInstance instance = new CMInstance(parser.name());
			List<String> properties = new ArrayList<String>();
			parser.expect("(");
			do {
				properties.add(parser.name());
			} while (parser.accept(","));
			parser.expect(")");
			parser.expect("values");
			parser.expect("(");
			for (int i = 0; i < properties.size(); i++) {
				if (i > 0) {
					parser.expect(",");
				}
				instance.properties.put(properties.get(i), parser.value());
			}
			parser.expect(")");
			instancesOf(instance.className).add(instance);
			return none;
		}
		parser.expect("update");
		String className = parser.name();
		Map<String, Object> values = new HashMap<String, Object>();
		parser.expect("set");
		do {
			String property = parser.name();
			parser.expect("=");
			values.put(property, parser.value());
		} while (parser.accept(","));
		List<CMInstance> matches = where(parser, className);
		for (CMInstance instance : matches) {
			instance.properties.putAll(values);
		}
		return none;
	}

	private CMInstanceTable select(Parser parser) throws CMException {
		List<String> properties = null;
		if (!parser.accept("*")) {
			properties = new ArrayList<String>();
			do {
				properties.add(parser.name());
			} while (parser.accept(","));
		}
		parser.expect("from");
		CMInstanceTable table = new CMInstanceTable();
		for (CMInstance instance : where(parser, parser.name())) {
			table.add(copy(instance, properties));
		}
		return table;
	}

	/** The instances of a class that meet an optional where clause. */
	private List<CMInstance> where(Parser parser, String className)
			throws CMException {
		List<CMInstance> instances = new ArrayList<CMInstance>(instancesOf(className));
		if (parser.accept("where")) {
			List<CMInstance> matches = new ArrayList<CMInstance>();
			List<List<Condition>> alternatives = conditions(parser);
			for (CMInstance instance : instances) {
				for (List<Condition> all : alternatives) {
					if (meetsAll(instance, all)) {
						matches.add(instance);
						break;
					}
				}
			}
			instances = matches;
		}
		return instances;
	}

	/** Conditions joined by or, each a list of conditions joined by and. */
	private List<List<Condition>> conditions(Parser parser) throws CMException {
		List<List<Condition>> alternatives = new ArrayList<List<Condition>>();
		do {
			List<Condition> all = new ArrayList<Condition>();
			do {
				Condition condition = new Condition();
				condition.property = parser.name();
				if (parser.accept("in")) {
					parser.expect("(");
					parser.expect("select");
					CMInstanceTable table = select(parser);
					parser.expect(")");
					while (table.hasMoreElements()) {
						condition.values.addAll(table.nextElement().properties.values());
					}
				} else {
					parser.expect("=");
					condition.values.add(parser.value());
				}
				all.add(condition);
			} while (parser.accept("and"));
			alternatives.add(all);
		} while (parser.accept("or"));
		return alternatives;
	}

	private static boolean meetsAll(CMInstance instance, List<Condition> all) {
		for (Condition condition : all) {
			if (!condition.values.contains(instance.get(condition.property))) {
				return false;
			}
		}
		return true;
	}

	/** A property whose value must be one of a set. */
	private static class Condition {
		String property;
		Set<Object> values = new HashSet<Object>();
	}

	/** Splits statements and MOF text into words, quoted strings, numbers
	 * and punctuation. */
	private static class Parser {
		private String text;
		private int position = 0;
		private String token;
		private boolean quoted;

		Parser(String text) throws CMBadSyntaxException {
			this.text = text;
			next();
		}

		private void next() throws CMBadSyntaxException {
			while (position < text.length()) {
				if (Character.isWhitespace(text.charAt(position))) {
					position++;
				} else if (text.startsWith("//", position)) {
					while (position < text.length() && text.charAt(position) != '\n') {
						position++;
					}
				} else {
					break;
				}
			}
			quoted = false;
			if (position >= text.length()) {
				token = null;
				return;
			}
			int start = position;
			char c = text.charAt(position);
			if (c == '"') {
				int close = text.indexOf('"', start + 1);
				if (close < 0) {
					throw new CMBadSyntaxException("Unterminated string in " + text);
				}
				token = text.substring(start + 1, close);
				quoted = true;
				position = close + 1;
				return;
			}
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-') {
				position++;
				while (position < text.length()
						&& (Character.isLetterOrDigit(text.charAt(position))
						|| text.charAt(position) == '_')) {
					position++;
				}
			} else {
				position++;
			}
			token = text.substring(start, position);
		}

		boolean atEnd() {
			return token == null;
		}

		void end() throws CMBadSyntaxException {
			if (token != null) {
				throw error();
			}
		}

		/** Take the next token if it is the word or sign given. */
		boolean accept(String word) throws CMBadSyntaxException {
			if (token != null && !quoted && token.equalsIgnoreCase(word)) {
				next();
				return true;
			}
			return false;
		}

		void expect(String word) throws CMBadSyntaxException {
			if (!accept(word)) {
				throw error();
			}
		}

		String name() throws CMBadSyntaxException {
			if (token == null || quoted
					|| !Character.isJavaIdentifierStart(token.charAt(0))) {
				throw error();
			}
			String name = token;
			next();
			return name;
		}

		Object value() throws CMBadSyntaxException {
			if (token == null) {
				throw error();
			}
			Object value;
			if (quoted) {
				value = token;
			} else if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
				value = Boolean.valueOf(token);
			} else {
				try {
					value = Integer.valueOf(token);
				} catch (NumberFormatException e) {
					throw error();
				}
			}
			next();
			return value;
		}

		private CMBadSyntaxException error() {
			return new CMBadSyntaxException("Syntax error at \""
					+ (token == null ? "end" : token) + "\" in " + text);
		}
	}

}
