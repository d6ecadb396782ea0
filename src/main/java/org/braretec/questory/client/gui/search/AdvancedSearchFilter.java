/*
 * parse lower-cases the query and cuts it into whitespace-separated tokens, keeping spaces inside
 * double quotes and stripping the quotes. It hands each token to Term.of, which peels off a
 * leading !, a # or a field prefix and builds a Matcher for the rest. matchesQuest then requires
 * every term to agree with its negation flag. Each Matcher holds plain substrings and compiled
 * patterns and tests lower-cased values against them.
 */
package org.braretec.questory.client.gui.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.braretec.questory.quest.Quest;
import org.braretec.questory.quest.QuestProgress;

/**
 * Search query of the quest editor lists. Terms are separated by spaces and must all match:
 * <ul>
 * <li>{@code word} matches id, title, description, group, chapter or a tag (substring)</li>
 * <li>{@code "a phrase"} is one literal term, spaces included</li>
 * <li>{@code !term} negates a term</li>
 * <li>{@code a|b} matches if any alternative matches</li>
 * <li>{@code wild*} is a wildcard over the whole value ({@code *} = any text)</li>
 * <li>{@code /regex/} is a regular expression found anywhere in the value</li>
 * <li>{@code id:}, {@code title:}, {@code group:}, {@code chapter:}, {@code tag:} (or {@code #tag})
 * restrict a term to one field</li>
 * <li>{@code is:completed|incomplete|visible|hidden|optional|required} ({@code invisible} = hidden)</li>
 * </ul>
 * Matching ignores case.
 */
public class AdvancedSearchFilter {
    private final List<Term> terms;

    protected AdvancedSearchFilter(List<Term> terms) {
        this.terms = terms;
    }

    public static AdvancedSearchFilter parse(String query) {
        List<Term> terms = new ArrayList<>();
        // A null query gives no terms, so every non-null quest matches.
        if (query == null) return new AdvancedSearchFilter(terms);
        String q = query.toLowerCase(Locale.ROOT);
        int i = 0;
        int n = q.length();
        while (i < n) {
            while (i < n && Character.isWhitespace(q.charAt(i))) i++;
            if (i >= n) break;
            StringBuilder sb = new StringBuilder();
            // Position in the token text where the first quote appeared; Term.of uses it to tell
            // prefixes before the quotes from quoted text.
            int quoteStart = -1;
            boolean inQuote = false;
            while (i < n && (inQuote || !Character.isWhitespace(q.charAt(i)))) {
                char c = q.charAt(i++);
                // Quote characters toggle quoting and are dropped. Example: title:"big quest"
                // becomes the token title:big quest with quoteStart 6.
                if (c == '"') {
                    if (quoteStart < 0) quoteStart = sb.length();
                    inQuote = !inQuote;
                } else {
                    sb.append(c);
                }
            }
            Term t = Term.of(sb.toString(), quoteStart);
            // Tokens that reduce to nothing, such as a lone ! or "", are skipped.
            if (t != null) terms.add(t);
        }
        return new AdvancedSearchFilter(terms);
    }

    public boolean matchesQuest(Quest quest, Map<String, String> chapterIdToTitle, QuestProgress progress) {
        if (quest == null) return false;
        for (Term t : terms) {
            // A plain term must match and a negated one must not; the first term that fails ends
            // the check.
            if (t.matches(quest, chapterIdToTitle, progress) == t.negated) return false;
        }
        return true;
    }

    private static final class Term {
        final boolean negated;
        final String field; // null = any field
        final Matcher matcher;
        final String raw;

        private Term(boolean negated, String field, Matcher matcher, String raw) {
            this.negated = negated;
            this.field = field;
            this.matcher = matcher;
            this.raw = raw;
        }

        /** quoteStart: index in text where the first quoted part began, or -1. */
        static Term of(String text, int quoteStart) {
            boolean quoted = quoteStart >= 0;
            boolean negated = false;
            // A ! or # is an operator only before the first quote, so in "!x" (quoteStart 0) it
            // stays literal text. Each stripped character shifts quoteStart down by one.
            if (text.startsWith("!") && (!quoted || quoteStart > 0)) {
                negated = true;
                text = text.substring(1);
                quoteStart--;
            }
            String field = null;
            if (text.startsWith("#") && (!quoted || quoteStart > 0)) {
                field = "tag";
                text = text.substring(1);
                quoteStart--;
            } else {
                int colon = text.indexOf(':');
                // The colon must not be the first character and, in quoted tokens, must come
                // before the quotes. An unknown prefix, as in foo:bar, leaves the whole text as
                // the search value.
                if (colon > 0 && (!quoted || colon < quoteStart)) {
                    String f = text.substring(0, colon);
                    if (f.equals("id") || f.equals("title") || f.equals("group") || f.equals("chapter")
                            || f.equals("tag") || f.equals("is")) {
                        field = f;
                        text = text.substring(colon + 1);
                    }
                }
            }
            // A bare field prefix such as tag: is kept with empty text, and its Matcher then
            // accepts every value.
            if (text.isEmpty() && field == null) return null;
            // In a token with any quotes, the whole remaining text is matched literally, so *, |
            // and / lose their meaning.
            return new Term(negated, field, Matcher.of(text, quoted), text);
        }

        boolean matches(Quest q, Map<String, String> chapters, QuestProgress progress) {
            if ("is".equals(field)) {
                // Example: is:hidden|optional matches quests that are hidden or optional. An empty
                // is: matches every quest, and an unknown state matches none.
                if (raw.isEmpty()) return true;
                for (String state : raw.split("\\|")) {
                    if (is(q, state, progress)) return true;
                }
                return false;
            }
            if (field == null) {
                return matcher.test(q.getId()) || matcher.test(q.getTitle()) || matcher.test(q.getDescription())
                        || matcher.test(q.getGroup()) || matchesChapter(q, chapters) || matchesTag(q);
            }
            switch (field) {
                case "id": return matcher.test(q.getId());
                case "title": return matcher.test(q.getTitle());
                case "group": return matcher.test(q.getGroup());
                case "chapter": return matchesChapter(q, chapters);
                default: return matchesTag(q);
            }
        }

        private boolean matchesTag(Quest q) {
            // A quest with no tags matches only an empty matcher, so tag: accepts untagged quests
            // too.
            if (q.getTags() == null || q.getTags().isEmpty()) return matcher.empty;
            for (String tag : q.getTags()) {
                if (matcher.test(tag)) return true;
            }
            return false;
        }

        /** Chapter id and its title; a quest without chapter id belongs to the chapter named by its group. */
        private boolean matchesChapter(Quest q, Map<String, String> chapters) {
            String id = q.getChapterId();
            if (id == null || id.isBlank()) return matcher.test(q.getGroup());
            // Chapter titles are looked up by the lower-cased id, so the map must be keyed that
            // way.
            String title = chapters == null ? null : chapters.get(id.toLowerCase(Locale.ROOT));
            return matcher.test(id) || matcher.test(title);
        }

        private static boolean is(Quest q, String state, QuestProgress progress) {
            // Without progress data, every quest counts as not completed.
            boolean completed = progress != null && progress.isQuestCompleted(q.getId());
            switch (state) {
                case "completed": case "complete": return completed;
                case "incomplete": return !completed;
                case "visible": return !q.isHidden();
                case "hidden": case "invisible": return q.isHidden();
                case "optional": return q.isOptional();
                case "required": return !q.isOptional();
                default: return false;
            }
        }
    }

    /** Value matcher: literal substring, alternatives, wildcard or regex. */
    private static final class Matcher {
        final List<Pattern> patterns = new ArrayList<>();
        final List<String> substrings = new ArrayList<>();
        final boolean empty;

        private Matcher(boolean empty) {
            this.empty = empty;
        }

        static Matcher of(String text, boolean literal) {
            Matcher m = new Matcher(text.isEmpty());
            if (literal) {
                m.substrings.add(text);
            } else if (text.length() >= 2 && text.startsWith("/") && text.endsWith("/")) {
                String re = text.substring(1, text.length() - 1);
                try {
                    m.patterns.add(Pattern.compile(re, Pattern.CASE_INSENSITIVE));
                } catch (PatternSyntaxException e) {
                    m.substrings.add(re);
                }
            } else {
                // Empty alternatives are skipped; if none remain, the matcher has no entries and
                // matches nothing.
                for (String alt : text.split("\\|")) {
                    if (alt.isEmpty()) continue;
                    if (alt.contains("*")) {
                        List<String> parts = new ArrayList<>();
                        // Each literal piece is quoted, and the pieces are joined by .* and
                        // anchored at both ends. Example: q*st becomes ^\Qq\E.*\Qst\E$, which
                        // matches quest but not quests. The -1 limit keeps empty pieces, so a
                        // trailing * still allows any suffix.
                        for (String part : alt.split("\\*", -1)) parts.add(Pattern.quote(part));
                        m.patterns.add(Pattern.compile("^" + String.join(".*", parts) + "$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
                    } else {
                        m.substrings.add(alt);
                    }
                }
            }
            return m;
        }

        boolean test(String value) {
            // An empty matcher accepts everything, even null values.
            if (empty) return true;
            if (value == null) return false;
            // Substrings were already lower-cased by parse, so lower-casing the value makes the
            // comparison ignore case.
            String v = value.toLowerCase(Locale.ROOT);
            for (String s : substrings) {
                if (v.contains(s)) return true;
            }
            for (Pattern p : patterns) {
                if (p.matcher(v).find()) return true;
            }
            return false;
        }
    }
}
