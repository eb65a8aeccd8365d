/* Example grammar: prints each word and each number that it reads. */
%%
%class ExampleLexer
%standalone
%unicode
%%
[:letter:]+ { System.out.println("word: " + yytext()); }
[0-9]+      { System.out.println("number: " + yytext()); }
[^]         { }
