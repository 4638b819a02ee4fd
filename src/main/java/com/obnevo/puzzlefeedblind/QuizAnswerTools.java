/*
 * Scores how closely a typed quiz answer matches a reference answer. compareAnswer normalizes both
 * strings with preprocess, then tries exact, numeric and short-answer checks. Failing those, it
 * splits both into word tokens with getTokens and scores them with compareTokens and contain,
 * returning early once the token score reaches 0.65. compareTokens rates each word pair by several
 * letter-level rules and can widen a word with suggestions from doSpellCheck, which posts the word
 * to an online spelling service. The static fields keep the last spell-checked word, its
 * suggestions and the last response time across all calls.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuizAnswerTools {
    /**
     * Word sent in the most recent spell-check request; it is set before the request is made, so a
     * failed request still caches it.
     */
    public static String mLastQuestion;
    /**
     * Suggestions for mLastQuestion, or null when that request found none or failed.
     */
    public static String[] mLastCheck;
    /**
     * Milliseconds the last answered spell-check request took. Once it is above 3000, no more
     * requests are sent, because only a request updates it.
     */
    private static int checkDelay;

    /**
     * Сравнивает два текста ответа
     *
     * @return от 0 (полностью не совпадает) до 1 (полностью совпадает) или 2 (все слова первого ответа входят во второй)
     */
    public static float compareAnswer(Context context, String arg1, String arg2, boolean onlyCompare) {
        // Both answers get the same normalization so the later character comparisons line up, for
        // example "The Eiffel Tower." becomes "eiffel tower".
        arg1 = preprocess(arg1);
        arg2 = preprocess(arg2);

        // With all punctuation and spaces removed, "new-york" and "new york" match at once; '?'
        // survives because compareTokens treats it as a wildcard in the reference answer.
        String a1 = arg1.replaceAll("[^A-Za-z0-9А-Яа-яЁё\\?]", "").trim();
        String a2 = arg2.replaceAll("[^A-Za-z0-9А-Яа-яЁё\\?]", "").trim();

        if (a1.equalsIgnoreCase(a2)) return 1f;

        float percentHit = 0f;

        // The numeric path is chosen when the reference answer parses to a non-zero number or is
        // exactly "0"; "0.0" parses to 0 and so falls through to the text rules. Example: "3,5"
        // and "3.5" both give 3.5 and score 1.
        if (parseDouble(arg2) != 0 || arg2.equals("0")) {
            double d1 = parseDouble(arg1);
            double d2 = parseDouble(arg2);
            // Unparsable text also yields 0, so isNumber is needed to stop an answer like "none"
            // from matching a reference of "0".
            return (d1 == d2 && (d1 != 0 || isNumber(arg1))) ? 1f : 0f;
        }

        // References of three characters or fewer skip fuzzy scoring and need an exact,
        // case-sensitive match after preprocessing.
        if (arg2.length() <= 3) {
            return (arg1.equals(arg2)) ? 1f : 0f;
        }

        // The names cross over: arr1 holds the reference (arg2) tokens and arr2 holds the given
        // answer (arg1) tokens.
        String[] arr1 = getTokens(arg2);
        String[] arr2 = getTokens(arg1);

        try {
            // Scores each answer token against its best reference token, then divides by the
            // larger token count.
            percentHit = compareTokens(context, arr2, arr1);

            if (percentHit >= 0.65f)
                return percentHit;

            // Every reference token appears among the answer's tokens, ignoring case, so extra
            // words in the answer still give a full score.
            if (contain(arr2, arr1))
                return 1;

            if (contain(arr1, arr2))
                return 2;

            // Handles a word written joined on one side and split on the other: reference
            // ["sun","flower"] against answer ["sunflower"] joins to "sunflower" and scores 1.
            // This score replaces the earlier one rather than keeping the higher.
            if (arr1.length > 1 && arr2.length == 1 && arr2[0].startsWith(arr1[0])) {
                String orig = "";
                for (String v : arr1)
                    orig += v;

                percentHit = compareTokens(context, arr2, new String[]{orig});
            } else if (arr2.length > 1 && arr1.length == 1 && arr1[0].startsWith(arr2[0])) {
                String orig = "";
                for (String v : arr2)
                    orig += v;

                // Mirror case: the answer is split and the reference is one word.
                percentHit = compareTokens(context, arr1, new String[]{orig});
            }

            // Only when the caller asks for it, a last pass consults the spelling service for
            // answer words longer than two letters; this can wait on the network up to the connect
            // and read timeouts.
            if (onlyCompare && (percentHit < 0.65f)) {
                percentHit = compareTokens(context, arr2, arr1, true);
            }
        } catch (Exception e) {
            // Any exception from the scoring is passed to DBUtil.postError, and the score reached
            // so far is returned.
            DBUtil.postError(e);
        }

        return percentHit;
    }

    /**
     * True when every element of arr2 equals some element of arr1, ignoring case. An empty arr2
     * gives true, and repeated elements of arr2 may all match the same element of arr1.
     */
    private static boolean contain(String[] arr1, String[] arr2) {

        for (String v2 : arr2) {
            boolean foundOne = false;
            for (String v1 : arr1) {
                if (v1.equalsIgnoreCase(v2)) {
                    foundOne = true;
                    break;
                }
            }
            if (!foundOne) return false;
        }

        return true;
    }

    /**
     * Strips at most one English suffix, taking the first rule that matches in this order, so
     * "playing" (ying) and "played" (ed) both become "pla". The length checks leave a word that is
     * only the suffix, such as "ing", unchanged.
     */
    private static String cutIng(String from) {
        String str1 = from;
        if (str1.endsWith("ping") && str1.length() > 4) {
            str1 = str1.substring(0, str1.length() - 4);
        } else if (str1.endsWith("ring") && str1.length() > 4) {
            str1 = str1.substring(0, str1.length() - 4);
        } else if (str1.endsWith("ling") && str1.length() > 4) {
            str1 = str1.substring(0, str1.length() - 4);
        } else if (str1.endsWith("ying") && str1.length() > 4) {
            str1 = str1.substring(0, str1.length() - 4);
        } else if (str1.endsWith("ing") && str1.length() > 3) {
            str1 = str1.substring(0, str1.length() - 3);
        } else if (str1.endsWith("ie") && str1.length() > 2) {
            str1 = str1.substring(0, str1.length() - 2);
        } else if (str1.endsWith("y") && str1.length() > 1) {
            str1 = str1.substring(0, str1.length() - 1);
        } else if (str1.endsWith("s") && str1.length() > 1) {
            str1 = str1.substring(0, str1.length() - 1);
        } else if (str1.endsWith("red") && str1.length() > 3) {
            str1 = str1.substring(0, str1.length() - 3);
        } else if (str1.endsWith("ped") && str1.length() > 3) {
            str1 = str1.substring(0, str1.length() - 3);
        } else if (str1.endsWith("ed") && str1.length() > 2) {
            str1 = str1.substring(0, str1.length() - 2);
        }
        return str1;
    }

    public static float compareTokens(Context context, String[] arr1, String[] arr2) {
        return compareTokens(context, arr1, arr2, false);
    }

    /**
     * Each token of arr1, or each spelling suggestion for it, takes its best score against any
     * token of arr2. These best scores are summed and divided by the larger of the two token
     * counts, so extra words on either side lower the result. Two perfect words out of three on
     * the longer side give 2/3, about 0.67.
     */
    public static float compareTokens(Context context, String[] arr1, String[] arr2, boolean spellCheck) {
        float percentHit = 0f;

        for (String token1 : arr1) {
            float clutch = 0f;
            String[] spellingSuggestion = null;

            // Tokens of two characters or fewer are never sent to the spelling service.
            if (spellCheck && (token1.length() > 2))
                spellingSuggestion = doSpellCheck(context, token1);

            // Falls back to the token itself when spell-checking is off, offline, skipped or
            // returns nothing.
            if (spellingSuggestion == null) {
                spellingSuggestion = new String[]{token1};
            }

            for (int ts = 0; ts < spellingSuggestion.length; ts++) {
                char[] chars1 = spellingSuggestion[ts].toCharArray();

                for (String token2 : arr2) {
                    float currentHit = 0f;
                    char[] chars2 = token2.toCharArray();

                    // The first ratio divides by the longer word's length, so differing lengths
                    // reduce it.
                    float largerLength = (chars1.length > chars2.length) ? chars1.length : chars2.length;
                    float pos = 0;

                    // Position-by-position match, where a '?' in the arr2 token matches any
                    // letter; "cat" against "cut" gives 2/3.
                    for (int cc = 0; cc < chars2.length; cc++) {
                        if (cc < chars1.length && (chars2[cc] == chars1[cc] || chars2[cc] == '?'))
                            pos++;
                    }

                    currentHit = pos / largerLength;

                    // Second try: walks both words together but collapses runs of a repeated
                    // letter in the arr2 token and shortens the length to match. Answer "bal"
                    // against "ball" gives 3/4 above but 3/3 here.
                    if (currentHit < 1) {
                        float tempHit = 0;
                        pos = 0;
                        float length2 = largerLength;
                        int c2 = 0;
                        for (int cc = 0; cc < chars2.length && c2 < chars2.length; cc++) {
                            if (cc < chars1.length) {
                                if (chars2[c2] == chars1[cc])
                                    pos++;
                                // repeated letters of the second word count once
                                while ((c2 + 1) < chars2.length && (chars2[c2] == chars2[c2 + 1])) {
                                    length2--;
                                    c2++;
                                }
                                c2++;
                            } else
                                break;
                        }

                        tempHit = pos / length2;

                        if (currentHit < tempHit)
                            currentHit = tempHit;
                    }

                    // Same as the previous pass with the roles swapped, collapsing repeats in the
                    // arr1 token, so "ball" against "bal" also reaches 1.
                    if (currentHit < 1) {
                        float tempHit = 0;
                        pos = 0;
                        float length2 = largerLength;
                        int c1 = 0;
                        for (int cc = 0; cc < chars1.length && c1 < chars1.length; cc++) {
                            if (cc < chars2.length) {
                                if (chars1[c1] == chars2[cc])
                                    pos++;

                                // repeated letters of the first word count once
                                while ((c1 + 1) < chars1.length && (chars1[c1] == chars1[c1 + 1])) {
                                    length2--;
                                    c1++;
                                }
                                c1++;
                            } else
                                break;
                        }

                        tempHit = pos / length2;

                        if (currentHit < tempHit)
                            currentHit = tempHit;
                    }

                    // A full match when the arr2 token is one letter longer and equals the arr1
                    // token with one letter inserted: the common prefix plus the common suffix,
                    // aligned one place over, must cover the shorter word. "lincon" against
                    // "lincoln" gives prefix 5 and suffix 1, total 6, so 1.
                    if (currentHit < 1) {
                        // если строка отличается на 1 букву
                        float spaceHit = chars2.length;
                        spaceHit -= chars1.length;
                        if (spaceHit == 1f) {
                            float spaceHit1 = 0f;
                            int i1 = 0;
                            for (i1 = 0; i1 < chars2.length; i1++) {
                                if (i1 < chars1.length && chars2[i1] == chars1[i1])
                                    spaceHit1++;
                                else
                                    break;
                            }

                            float spaceHit2 = 0;
                            for (int i2 = chars2.length - 1; i2 > 0; i2--) {
                                if (chars2[i2] == chars1[i2 - (int) spaceHit])
                                {
                                    spaceHit2++;
                                }
                                else
                                    break;
                            }
                            if ((spaceHit1 + spaceHit2) == chars1.length)
                                currentHit = 1f;

                        }
                    }

                    // When the arr1 token is one letter longer, it is a full match if the arr2
                    // token is a subsequence of it, that is, one letter was dropped; "colour"
                    // against "color" scores 1.
                    if (currentHit < 1) {
                        // если строка отличается на 1 букву
                        float spaceHit = chars1.length;
                        spaceHit -= chars2.length;
                        if (spaceHit == 1f) {
                            float spaceHit1 = 0f;
                            int i2 = 0;
                            for (int i1 = 0; i1 < chars1.length; i1++) {
                                if (i2 < chars2.length && chars1[i1] == chars2[i2]) {
                                    i2++;
                                    spaceHit1++;
                                }
                            }
                            if (spaceHit1 == chars2.length)
                                currentHit = 1f;
                        }
                    }

                    // если отличается 1 буква
                    if (currentHit < 1 && largerLength > 3) {
                        // Words of equal length over three letters that differ in exactly one
                        // position count as a full match, so "grey" and "gray" score 1.
                        float spaceHit = chars2.length;
                        spaceHit -= chars1.length;
                        if (spaceHit == 0) {
                            int bkc = 0;
                            for (int i = 0; i < chars1.length; i++) {
                                if (chars2[i] != chars1[i])
                                    bkc++;
                            }
                            if (bkc == 1)
                                currentHit = 1f;
                        }
                    }

                    if (currentHit < 1) {
                        // Last resort: both words match if they agree after cutIng removes one
                        // suffix; an empty result never counts.
                        String c1 = cutIng(spellingSuggestion[ts]);
                        String c2 = cutIng(token2);
                        if (c1.length() > 0 && c1.equals(c2)) {
                            currentHit = 1f;
                        }
                    }

                    // clutch keeps the best score for this arr1 token over all arr2 tokens and
                    // suggestions.
                    clutch = (clutch < currentHit) ? currentHit : clutch;
                }

                // A perfect score ends the search through further suggestions.
                if (clutch == 1) {
                    break;
                }
            }

            percentHit += clutch;
        }
        percentHit /= (arr1.length > arr2.length) ? arr1.length : arr2.length;
        return percentHit;
    }

    /**
     * Splits an answer into comparison words. It drops any text from a "(" found after the second
     * character, removes joining words and expands abbreviations found between spaces, and turns
     * punctuation into spaces. It then folds ё to е and й to и, separates digits from letters, and
     * drops single letters and one trailing "s" from words of three letters or more.
     */
    private static String[] getTokens(String inArg) {
        String temp = inArg;
        int brackets = temp.indexOf("(");

        if (brackets > 1)
            temp = temp.substring(0, temp.indexOf("(")).trim();
        // These replacements only match with a space on both sides, so a word at the very start or
        // end stays; preprocess handles some leading forms instead.
        temp = temp.replace(" the ", " ");
        temp = temp.replace(" an ", " ");
        temp = temp.replace(" and ", " ");
        temp = temp.replace(" of ", " ");
        temp = temp.replace(" st.", " Saint ");
        temp = temp.replace(" st ", " Saint ");
        temp = temp.replace(" mt.", " Mount ");
        temp = temp.replace(" mt ", " Mount ");
        temp = temp.replace(" mr ", " Mister ");
        temp = temp.replace(" mr. ", " Mister ");
        temp = temp.replace(" dr.", " Doctor ");
        temp = temp.replace(" dr ", " Doctor ");
        temp = temp.replace(" or ", " ");
        temp = temp.replaceAll("[^A-Za-z0-9А-Яа-яЁё\\?]", " ");
        temp = temp.replace('ё', 'е');
        temp = temp.replace('й', 'и');
        temp = temp.trim();

        // Runs of spaces yield empty strings here, which the length filter below drops.
        String[] res0 = temp.split(" ");

        try {
            int l1 = temp.length();
            for (String s0 : res0) {
                // inclusiveSplit keeps each digit run as its own piece, so "b52" becomes "b 52 ";
                // a token that is all digits or all letters gives only one non-empty piece and is
                // left alone.
                String[] sl = inclusiveSplit(s0, "[0-9][0-9]*", 0); // каждое число отделяется от букв!
                int notNulled = 0;
                for (String s2 : sl) {
                    if (s2.trim().length() > 0) {
                        notNulled++;
                    }
                }
                if (notNulled > 1) {
                    String st = "";
                    for (String s : sl) {
                        st += s + " ";
                    }
                    // replace rewrites every occurrence of this token text in temp.
                    temp = temp.replace(s0, st);
                }
            }
            // Splits again only if a rewrite added spaces; an exception here keeps the first
            // split.
            if (temp.length() != l1)
                res0 = temp.split(" ");
        } catch (Exception e) {
        }

        // Keeps words of two or more characters and single digits; lone letters are dropped.
        int rc = 0;
        for (String s : res0) {
            if ((s.length() > 1) || s.matches("\\d"))
                rc++;
        }

        // If nothing survives, the whole cleaned string is returned as one token, so the result
        // never has zero elements; "x" stays ["x"].
        if (rc == 0)
            return new String[]{
                    ((temp.length()) >= 3 && temp.endsWith("s")) ?
                            temp.substring(0, temp.length() - 1) : temp
            };

        String[] res = new String[rc];

        int ln = 0;
        for (String s : res0) {
            if (!((s.length() > 1) || s.matches("\\d"))) continue;
            // The trailing "s" is removed from both answers' words alike, so "cats" and "cat"
            // compare equal.
            if ((s.length() >= 3) && s.endsWith("s"))
                s = s.substring(0, s.length() - 1);
            res[ln++] = s;
        }

        return res;
    }

    /**
     * Works like String.split but also returns each separator match as its own element: "b52x"
     * with a digit-run pattern gives ["b","52","x"]. With limit 0, trailing empty strings are
     * dropped while a leading one stays, so "52" gives ["","52"].
     */
    public static String[] inclusiveSplit(String str, String separatorRegex, int limit) {
        final boolean limited = limit > 0;
        final ArrayList<String> list = new ArrayList<String>();
        Matcher m = Pattern.compile(separatorRegex).matcher(str);
        int regexMatchEnd = 0, regexMatchStart = 0;
        while (m.find()) {
            int end = m.end();
            if (limited && list.size() >= limit - 1) {
                if (list.size() != limit - 1) continue;
                list.add(str.subSequence(regexMatchEnd, str.length()).toString());
            } else {
                regexMatchStart = m.start();
                list.add(str.subSequence(regexMatchEnd, regexMatchStart).toString());
                list.add(str.subSequence(regexMatchStart, end).toString());
            }
            regexMatchEnd = end;
        }
        // With no match at all, the input comes back unchanged as a single element.
        if (regexMatchEnd == 0) return new String[]{str.toString()};
        if (!limited || list.size() < limit)
            list.add(str.subSequence(regexMatchEnd, str.length()).toString());
        int size = list.size();
        if (limit == 0)
            while (size > 0 && list.get(size - 1).equals("")) {
                size--;
            }
        String[] res = new String[size];
        return list.subList(0, size).toArray(res);
    }

    /**
     * Returns spelling suggestions for one word from an online service. It returns null when
     * offline, when an earlier response was slower than 3000 ms, when the service has no
     * suggestion, or on any error. A repeat of the previous word returns the cached result without
     * a request.
     */
    public static String[] doSpellCheck(Context context, String arg1) {
        try {
            if (!DBUtil.isOnline(context))
                return null;
            if (checkDelay > 3000)
                return null;

            long startTime = System.currentTimeMillis();

            if (arg1 != null && mLastQuestion != null && arg1.equals(mLastQuestion))
                return mLastCheck;
            // Recorded before the request, so a word whose request fails is cached with a null
            // result.
            mLastQuestion = arg1;
            mLastCheck = null;

            String data = "<spellrequest textalreadyclipped=\"0\" ignoredups=\"1\" ignoredigits=\"1\" ignoreallcaps=\"0\"><text>" + arg1 + "</text></spellrequest>";

            URL url = new URL("https://www.google.com/tbproxy/spell?lang=en&hl=en");
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);
            // Connecting and reading each wait up to five seconds.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());

            try {
                wr.write(data);
            } finally {
                wr.close();
            }

            InputStream rd = conn.getInputStream();
            try {
                BufferedReader ov = new BufferedReader(new InputStreamReader(rd));
                String line;

                // Measured once the response stream is open, covering connect, upload and the wait
                // for the reply.
                checkDelay = (int) (System.currentTimeMillis() - startTime);

                while ((line = ov.readLine()) != null) {
                    // The first line holding text between the markers gives the suggestions, which
                    // are tab-separated; the array is also cached in mLastCheck.
                    String res = match("s=\"1\">", "</c>", line, 0);
                    if (res != null) {
                        String[] arr = res.split("\t");
                        return mLastCheck = arr;
                    }
                }
            } finally {
                rd.close();
            }

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns the text between the first arg1 found from startIndex and the next arg2 after it, or
     * null when either marker is missing.
     */
    public static String match(String arg1, String arg2, String src, int startIndex) {
        int s1 = src.indexOf(arg1, startIndex);
        int s2 = src.indexOf(arg2, s1 + arg1.length() + startIndex);
        if (s1 <= 0 || s2 <= 0 || s1 >= s2)
            return null;
        return src.substring(s1 + arg1.length(), s2);
    }

    /**
     * Accepts a comma as the decimal separator. Text that does not parse returns 0, which callers
     * cannot tell from a real zero without isNumber.
     */
    public static double parseDouble(String arg) {
        try {
            return Double.parseDouble(arg.replace(",", "."));
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /**
     * Same parsing as parseDouble, but reports whether it succeeded.
     */
    private static boolean isNumber(String arg) {
        try {
            Double.parseDouble(arg.replace(",", "."));
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Lowercases, trims and drops one trailing period, then applies each prefix rule once in this
     * fixed order. The order matters: "what is the sun" loses "what is " only after the "the "
     * check has passed, leaving "the sun". Abbreviations expand to capitalized words while the
     * rest stays lowercase.
     */
    private static String preprocess(String arg0) {
        String arg = arg0.toLowerCase().trim();

        if (arg.endsWith("."))
            arg = arg.substring(0, arg.length() - 1).trim();

        if (arg.startsWith("the "))
            arg = arg.substring(4);
        if (arg.startsWith("st. "))
            arg = "Saint " + arg.substring(4);
        if (arg.startsWith("st "))
            arg = "Saint " + arg.substring(3);
        if (arg.startsWith("mt. "))
            arg = "Mount " + arg.substring(4);
        if (arg.startsWith("mr. "))
            arg = "Mister " + arg.substring(4);
        if (arg.startsWith("mr "))
            arg = "Mister " + arg.substring(3);
        if (arg.startsWith("mt "))
            arg = "Mount " + arg.substring(3);
        if (arg.startsWith("dr. "))
            arg = "Doctor " + arg.substring(4);
        if (arg.startsWith("dr "))
            arg = "Doctor " + arg.substring(3);

        if (arg.startsWith("an "))
            arg = arg.substring(3);
        if (arg.startsWith("a "))
            arg = arg.substring(2);

        if (arg.startsWith("what is "))
            arg = arg.substring(8);
        if (arg.startsWith("who is "))
            arg = arg.substring(7);
        if (arg.startsWith("who are "))
            arg = arg.substring(8);

        return arg;
    }
}
