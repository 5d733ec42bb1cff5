/*
 * Turns an index entry into a list of search words: one- and two-letter lowercase particles are
 * dropped, quoted work titles and words in a single pair of brackets are pulled out, and the
 * remaining words are stemmed. Words containing Cyrillic letters go through the Russian snowball
 * stemmer, others through Porter. Unless the entry is a pseudonym only its first word survives,
 * preceded by any bracket words. Inside work titles a word the stemmer leaves unchanged is tagged
 * with the whole-word prefix. A separate method cleans a list of words in place, stripping
 * brackets, quotes and dashes between numbers.
 */
package com.velmeria.kaisa.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opennlp.tools.stemmer.snowball.SnowballStemmer;

public class SobrIndexUtil {

    private static final Pattern indexWordPattern = Pattern.compile("[\\p{L}0-9-]+[.]?");

    private static final Pattern indexWorkNamePattern = Pattern.compile("[«'\"].*[»'\"]");

    private static final Pattern indexWorkNameWithBracketsPattern = Pattern.compile("\\((«.*?»|\".*?\"|'.*?')\\)");

    /**
     * Marks a title word the stemmer left unchanged, so it is matched as a whole word rather than
     * as a stem.
     */
    public static final String indexWholeWordsSearchPrefix = "LIKEC__";

    public static List<String> getSearchWordsOfIndex(String searchIndexString, boolean isPseudonym, boolean isWork) {
        List<String> returnWords = new ArrayList<>();

        searchIndexString = searchIndexString.trim();

        List<String> tempStrings = Arrays.asList(searchIndexString.split(" "));
        List<String> toRejoin = new ArrayList<>();
        int prevElement = -1;
        for (String tempString : tempStrings) {
            // A token whose letters are one or two lowercase letters loses them, keeping only
            // punctuation ("и," becomes ","), unless the previous token is a lone dash; a token
            // left empty is dropped.
            if (tempString.replaceAll("[^\\p{L}]", "").matches("^\\p{Ll}{1,2}$") && (prevElement < 0 || !tempStrings.get(prevElement).matches("[—-]"))) {
                tempString = tempString.replaceAll("\\p{L}", "");
                if (!tempString.isEmpty()) {
                    toRejoin.add(tempString);
                }
            } else {
                toRejoin.add(tempString);
            }
            prevElement++;
        }
        searchIndexString = String.join(" ", toRejoin);
        // A work that starts with a quoted title has the title extracted and cut off, then a
        // following punctuation mark is dropped and a second title in brackets, as ("…"), is
        // extracted the same way.
        if (isWork && searchIndexString.matches("^" + indexWorkNamePattern.pattern() + ".*")) {
            searchIndexString = addWorkNameToReturnWords(searchIndexString, 0, false, returnWords);

            if (searchIndexString.matches("[;.,!?].*")) {
                searchIndexString = searchIndexString.substring(1).trim();
            }

            if (searchIndexString.matches("^" + indexWorkNameWithBracketsPattern.pattern() + ".*")) {
                searchIndexString = addWorkNameToReturnWords(searchIndexString, 1, true, returnWords);
            }
        }
        if (searchIndexString.matches("[;.,!?].*")) {
            searchIndexString = searchIndexString.substring(1).trim();
        }

        if (searchIndexString.startsWith("(«") && searchIndexString.endsWith("»)")) {
            searchIndexString = searchIndexString.substring(2, searchIndexString.length() - 2).trim();
        }

        List<String> bracketWords = new ArrayList<>();
        // Bracket contents are collected only when there is exactly one "(" and one ")" with a
        // letter between them; initials such as "A. B." are kept whole, otherwise each word except
        // one- or two-letter lowercase particles.
        if (!isPseudonym && searchIndexString.matches(".*\\(.*\\p{L}.*\\).*")
                && searchIndexString.chars().filter(num -> num == '(').count() == 1
                && searchIndexString.chars().filter(num -> num == ')').count() == 1) {
            String wordInBrackets = searchIndexString.substring(searchIndexString.indexOf('(') + 1, searchIndexString.indexOf(')')).trim();

            if (wordInBrackets.matches("[«'{(\"].*[\")}'»]")) {
                wordInBrackets = wordInBrackets.substring(1, wordInBrackets.length() - 1).trim();
            }

            if (wordInBrackets.matches("([А-Я" + "A-Z" + "]\\.\\s*)+")) {
                bracketWords.add(wordInBrackets);
            } else {
                List<String> wordsInBrackets = Arrays.asList(wordInBrackets.split(" "));
                for (String word : wordsInBrackets) {
                    word = word.trim();

                    if (!word.matches("[а-я" + "a-z" + "]{1,2}([,;.!?:]?)")) {
                        bracketWords.add(word);
                    }
                }
            }
        }

        if (searchIndexString.matches("[«'{(\"].*")) {
            searchIndexString = searchIndexString.substring(1).trim();
        }
        if (searchIndexString.matches(".*[\")}'»]")) {
            searchIndexString = searchIndexString.substring(0, searchIndexString.length() - 1).trim();
        }

        if (StringUtils.isEmpty(searchIndexString)) {
            return returnWords;
        } else {
            // A string made only of capital initials, such as "I. K.", is returned alone,
            // discarding words taken from titles.
            if (searchIndexString.matches("([А-Я" + "A-Z" + "]\\.\\s*)+")) {
                return Arrays.asList(searchIndexString);
            }
        }

        // Drops any leading characters before the first word-like match.
        Matcher matcher = indexWordPattern.matcher(searchIndexString);
        if (matcher.find()) {
            searchIndexString = searchIndexString.substring(matcher.start());
        }

        List<String> splitWords = Arrays.asList(searchIndexString.split(" "));
        if (!isPseudonym && !splitWords.isEmpty()) {
            String firstWord = splitWords.get(0);
            splitWords = new ArrayList<>();
            if (!bracketWords.isEmpty()) {
                splitWords.addAll(bracketWords);
            }
            splitWords.add(firstWord);
        }

        for (String splitWord : splitWords) {
            splitWord = splitWord.trim();

            // A lone capital letter gets a dot and skips stemming; other words lose one trailing
            // punctuation mark unless they are an initial like "K.".
            if (splitWord.matches("[А-Я" + "A-Z" + "]")) {
                splitWord += ".";
                returnWords.add(splitWord);
                continue;
            } else {
                if (splitWord.matches(".*[.;,!?]") && !splitWord.matches("\\p{Lu}\\.")) {
                    splitWord = splitWord.substring(0, splitWord.length() - 1);
                }
            }

            SnowballStemmer stemmer = getStemmer(splitWord);

            addStemmedWord(splitWord, stemmer, returnWords);
        }

        return returnWords;
    }

    private static String addWorkNameToReturnWords(String searchIndexString, int startPosition, boolean useBrackets, List<String> returnWords) {
        // startPosition points at the opening quote; with useBrackets one more character after the
        // closing position is skipped. For "«Война и мир», роман" at 0 the title is "Война и мир"
        // and ", роман" is returned. A closing position not after startPosition leaves the string
        // unchanged.
        char firstParenth = searchIndexString.charAt(startPosition);
        int endPosition = StringUtils.findClosingParenthesis(searchIndexString, firstParenth, startPosition);
        if (endPosition > startPosition) {
            String workName = searchIndexString.substring(startPosition + 1, endPosition).trim();
            searchIndexString = searchIndexString.substring(endPosition + (useBrackets ? 1 : 0) + 1).trim();

            if (workName.contains(" ")) {
                addWorkName(workName, returnWords, "");
            } else {
                SnowballStemmer stemmer = getStemmer(workName);
                addStemmedWord(workName, stemmer, returnWords);
            }
        }
        return searchIndexString;
    }

    private static SnowballStemmer getStemmer(String splitWord) {
        // Any character in the range А–я selects the Russian algorithm, otherwise Porter.
        return new SnowballStemmer(splitWord.matches(".*[А-я].*") ? SnowballStemmer.ALGORITHM.RUSSIAN : SnowballStemmer.ALGORITHM.PORTER);
    }

    /**
     * Punctuation after a letter or digit becomes a space before splitting. Particles are skipped,
     * single capitals become initials, and dashed words are split with each part handled alone;
     * firstParent is prepended only to output from the first token.
     */
    private static void addWorkName(String workName, List<String> returnWords, String firstParent) {
        workName = workName.replaceAll("(\\p{L}|[0-9])([,;:.!?]+)", "$1 ")
                .replaceAll("\\s+", " ").trim();
        if (workName.isEmpty()) {
            return;
        }

        boolean firstWord = true;
        for (String splitWord : workName.split(" ")) {
            if (!splitWord.matches("[а-я" + "a-z" + "]{1,2}([,;.!?:]?)")) {

                if (splitWord.matches("[А-Я" + "A-Z" + "]")) {
                    splitWord += ".";
                    returnWords.add(firstWord ? firstParent + splitWord : splitWord);
                } else {
                    SnowballStemmer stemmer = getStemmer(splitWord);

                    if (splitWord.contains("-")) {
                        boolean finalFirstWord = firstWord;
                        Arrays.asList(splitWord.split("-")).forEach(
                                (String splitByDashWord) -> {
                                    addFullWordIfUnstemmed(splitByDashWord, stemmer, returnWords, finalFirstWord ? firstParent : "");
                                }
                        );
                    } else {
                        addFullWordIfUnstemmed(splitWord, stemmer, returnWords, firstWord ? firstParent : "");
                    }
                }
            }

            if (firstWord) {
                firstWord = false;
            }
        }
    }

    private static void addFullWordIfUnstemmed(String splitWord, SnowballStemmer stemmer, List<String> returnWords, String firstParenth) {
        String stemmedWord = String.valueOf(stemmer.stem(splitWord));
        // A word the stemmer leaves unchanged becomes prefix plus firstParenth plus the word;
        // otherwise firstParenth plus the stem.
        returnWords.add(stemmedWord.equals(splitWord) ? indexWholeWordsSearchPrefix + firstParenth + splitWord : firstParenth + stemmedWord);
    }

    private static void addStemmedWord(String splitWord, SnowballStemmer stemmer, List<String> returnWords) {
        if (splitWord.matches("([А-Я" + "A-Z" + "]\\.\\s*)+")) {
            returnWords.add(splitWord.trim());
            return;
        }
        // Each part of a dashed word is stemmed on its own, giving one entry per part.
        if (splitWord.contains("-")) {
            Arrays.asList(splitWord.split("-")).forEach((splitByDashWord) -> {
                returnWords.add(String.valueOf(stemmer.stem(splitByDashWord)));
            });
        } else {
            returnWords.add(String.valueOf(stemmer.stem(splitWord)));
        }
    }

    /**
     * Edits the list in place through its iterator. "(1812—1815)" loses the leading "(" because a
     * digit follows and the trailing ")" because a digit precedes it, then the dash becomes a
     * space, giving "1812 1815". Entries left with no letter or digit are removed.
     */
    public static void additionalProcessingOfSearchWords(List<String> wordsToSearch) {
        ListIterator<String> iterator = wordsToSearch.listIterator();
        while (iterator.hasNext()) {
            String wordToSearch = iterator.next();
            if (wordToSearch.matches("\\([«'\"].*[»'\"]\\)")) {
                wordToSearch = wordToSearch.substring(2, wordToSearch.length() - 2).trim();
            }
            if (wordToSearch.matches("\\([0-9].*")) {
                wordToSearch = wordToSearch.substring(1).trim();
            }
            if (wordToSearch.matches(".*([0-9]|н\\.\\s*э\\.\\s*)\\)")) {
                wordToSearch = wordToSearch.substring(0, wordToSearch.length() - 1).trim();
            }
            wordToSearch = wordToSearch.replaceAll("([0-9])\\s*[-—]\\s*([0-9])", "$1 $2");
            wordToSearch = wordToSearch.replaceAll("[()]", "")
                    .replaceAll("[«»'\"]", "");
            if (wordToSearch.isEmpty() || !wordToSearch.matches(".*(\\p{L}|[0-9]).*")) {
                iterator.remove();
            } else {
                iterator.set(wordToSearch);
            }
        }
    }

}
